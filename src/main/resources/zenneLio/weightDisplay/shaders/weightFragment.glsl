#version 130

in float brightness;

out vec4 outColour;

void main(void) {
	outColour = vec4(vec3(clamp(brightness, 0.0, 1.0)), 1.0);
}
