#version 300 es
// Shadow: the die flattened onto a wall by uMVPMat.
uniform mat4 uMVPMat;

layout(location = 0) in vec3 aPosition;

void main()
{
	gl_Position = uMVPMat * vec4(aPosition, 1.0);
}
