#version 150

uniform vec4 ColorModulator;
uniform float CloudCover;
uniform float CloudSeed;
uniform vec2 CloudEvolution;
uniform vec2 CloudEye;
uniform float CloudHorizon;

in vec2 cloudPosition;
in vec4 vertexColor;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7)) + CloudSeed * 0.618) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    vec2 p = cloudPosition + CloudEvolution;
    float field = 0.5 * noise(p) + 0.25 * noise(p * 2.0) + 0.125 * noise(p * 4.0) + 0.0625 * noise(p * 8.0);
    // More cover lowers the threshold that the field must pass.
    float cloud = smoothstep(1.0 - clamp(CloudCover, 0.0, 2.0) * 0.5, 1.05 - clamp(CloudCover, 0.0, 2.0) * 0.5 + 0.1, field);
    // On the horizon pass the clouds fade out with distance from the eye.
    float fade = mix(1.0, clamp(1.0 - length(cloudPosition - CloudEye) / 8.0, 0.0, 1.0), clamp(CloudHorizon, 0.0, 1.0));
    float alpha = vertexColor.a * cloud * fade;
    if (alpha < 0.004) discard;
    fragColor = vec4(vertexColor.rgb, alpha) * ColorModulator;
}
