#version 150

uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 corner;

out vec4 fragColor;

void main() {
    float r = length(corner);
    float glow = exp(-r * r * 4.0);
    if (vertexColor.a * glow < 0.004) discard;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * glow) * ColorModulator;
}
