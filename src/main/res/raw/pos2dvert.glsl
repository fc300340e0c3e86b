#version 300 es
// Marker disc: the colordisc mesh moved to uPosVec.
uniform vec4 uPosVec;

layout(location = 0) in vec3 aPosition;

out vec2 vLocal;

void main()
{
	vLocal = aPosition.xy;
	gl_Position = vec4(aPosition + uPosVec.xyz, 1.0);
}
