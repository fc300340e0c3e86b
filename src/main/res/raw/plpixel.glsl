#version 300 es
// Point light, pixel stage: diffuse and specular light that fades out linearly to its range.
precision mediump float;

uniform vec4 uLight_Dif_Dist; // diffuse rgb, range
uniform vec4 uLight_Spec_Pow; // specular rgb, power
uniform vec3 uLight_Pos;
uniform vec3 uCamera_Pos;

in vec3 vWorldPos;
in vec3 vNormal;
in vec2 vTexcoord;

out vec4 fragColor;

void main()
{
	vec3 to_light = uLight_Pos - vWorldPos;
	float dist = length(to_light);
	vec3 L = to_light / dist;
	vec3 N = normalize(vNormal);
	vec3 H = normalize(L + normalize(uCamera_Pos - vWorldPos));
	float falloff = clamp(1.0 - dist / uLight_Dif_Dist.w, 0.0, 1.0);
	float diffuse = max(dot(N, L), 0.0);
	float specular = diffuse > 0.0 ? pow(max(dot(N, H), 0.0), uLight_Spec_Pow.w) : 0.0;
	// A faint sheen across each face, from its UVs.
	float sheen = mix(0.85, 1.0, vTexcoord.y);
	vec3 color = uLight_Dif_Dist.rgb * (0.15 + 0.85 * diffuse * falloff) * sheen + uLight_Spec_Pow.rgb * specular * falloff;
	fragColor = vec4(color, 1.0);
}
