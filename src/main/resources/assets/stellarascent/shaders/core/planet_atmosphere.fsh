#version 150

uniform vec4 ColorModulator;
uniform vec4 AirParameters;
uniform vec3 SkyUp;
uniform vec3 SkySun;
uniform vec3 StarColor;
uniform vec2 Weather;

in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 ray = normalize(direction);
    float up = dot(ray, SkyUp);
    float sun = max(0.0, dot(ray, normalize(SkySun)));
    // Thicker air toward the horizon.
    float depth = AirParameters.x * (1.0 + 2.0 * (1.0 - clamp(up, 0.0, 1.0)));
    vec3 day = mix(vec3(0.25, 0.50, 1.0), vec3(0.80, 0.65, 0.45), clamp(AirParameters.w, 0.0, 1.0)) * AirParameters.y;
    vec3 dusk = vec3(1.0, 0.45, 0.20) * AirParameters.z * pow(1.0 - abs(up), 4.0);
    vec3 halo = vec3(1.0, 0.9, 0.7) * pow(sun, 32.0) * AirParameters.y;
    vec3 color = (day + dusk + halo) * StarColor;
    color = mix(color, vec3(dot(color, vec3(0.333))), clamp(Weather.x, 0.0, 1.0)) * Weather.y;
    fragColor = vec4(color, 1.0 - exp(-depth)) * ColorModulator;
}
