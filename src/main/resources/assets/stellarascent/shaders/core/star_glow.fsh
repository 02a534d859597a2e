#version 150

uniform vec4 ColorModulator;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float r = length(texCoord0 * 2.0 - 1.0);
    if (r >= 1.0) discard;
    float glow = pow(1.0 - r, 2.0);
    fragColor = vec4(vertexColor.rgb, vertexColor.a * glow) * ColorModulator;
}
