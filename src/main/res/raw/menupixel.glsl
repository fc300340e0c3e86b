#version 300 es
// Menu buttons. The texture's alpha is the button's shape and its red the word on it: the shape
// takes uActiveColor and the word uInactiveColor. uBrushColor's alpha is the pressed state: 1 is
// up, and a pressed button is mixed toward uBrushColor's rgb.
precision mediump float;

uniform sampler2D uMenu;
uniform vec4 uActiveColor;
uniform vec4 uInactiveColor;
uniform vec4 uBrushColor;

in vec2 vTexCoord;

out vec4 fragColor;

void main()
{
	vec4 texel = texture(uMenu, vTexCoord);
	vec3 color = mix(uActiveColor.rgb, uInactiveColor.rgb, texel.r);
	fragColor = vec4(mix(uBrushColor.rgb, color, uBrushColor.a), texel.a);
}
