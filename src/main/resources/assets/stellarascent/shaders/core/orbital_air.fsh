#version 150

uniform vec4 ColorModulator;
uniform vec3 Eye;
uniform vec3 Sun;
uniform vec4 Air;
uniform float Outer;
uniform vec3 StarColor;

in vec3 shellPosition;

out vec4 fragColor;

// Length of the ray from origin along direction inside a sphere of the given radius.
float chord(vec3 origin, vec3 direction, float radius) {
    float b = dot(origin, direction);
    float c = dot(origin, origin) - radius * radius;
    float h = b * b - c;
    if (h <= 0.0) return 0.0;
    h = sqrt(h);
    return max(0.0, -b + h) - max(0.0, -b - h);
}

void main() {
    vec3 ray = normalize(shellPosition - Eye);
    // Air crossed: the chord through the outer shell minus the part hidden inside the planet.
    float path = max(0.0, chord(Eye, ray, Outer) - chord(Eye, ray, 1.0)) / max(Outer - 1.0, 1.0e-3);
    float density = 1.0 - exp(-Air.y * path * 4.0);
    float lit = clamp(dot(normalize(shellPosition), normalize(Sun)) * 2.0 + 0.5, 0.0, 1.0) * Air.w;
    vec3 sky = mix(vec3(0.30, 0.55, 1.0), vec3(0.85, 0.60, 0.35), clamp(Air.z, 0.0, 1.0));
    fragColor = vec4(sky * StarColor * lit, density * clamp(1.0 - Air.x * 0.5, 0.0, 1.0)) * ColorModulator;
}
