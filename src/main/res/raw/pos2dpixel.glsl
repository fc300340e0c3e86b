#version 300 es
// Marker disc: filled with uColor inside a white and a black ring, so that it shows on the
// wheel and the bars, whose colour under it is the same. 0.08 is the colordisc radius.
precision mediump float;

uniform vec4 uColor;

in vec2 vLocal;

out vec4 fragColor;

void main()
{
	float r = length(vLocal) / 0.08;
	fragColor = r > 0.85 ? vec4(0.0, 0.0, 0.0, 1.0) : (r > 0.7 ? vec4(1.0) : uColor);
}
