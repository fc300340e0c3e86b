#version 300 es
// Colour wheel and bars: the position as given, in the viewport's own units, with its colour.
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aColor;

out vec3 vColor;

void main()
{
	vColor = aColor;
	gl_Position = vec4(aPosition, 1.0);
}
