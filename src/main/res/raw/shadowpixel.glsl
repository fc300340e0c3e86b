#version 300 es
// Shadow: a translucent dark fill.
precision mediump float;

out vec4 fragColor;

void main()
{
	fragColor = vec4(0.0, 0.0, 0.0, 0.5);
}
