#version 300 es
// Point light, vertex stage: hands the world position, normal and UV to the pixel stage.
uniform mat4 uMVPMat;
uniform mat4 uMMat;

layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexcoord;

out vec3 vWorldPos;
out vec3 vNormal;
out vec2 vTexcoord;

void main()
{
	vWorldPos = (uMMat * vec4(aPosition, 1.0)).xyz;
	vNormal = mat3(uMMat) * aNormal;
	vTexcoord = aTexcoord;
	gl_Position = uMVPMat * vec4(aPosition, 1.0);
}
