#version 150

uniform sampler2D Visibility;
uniform vec4 ColorModulator;
uniform vec4 SunScreen;
uniform vec4 Viewport;
uniform vec4 GlareParameters;
uniform vec3 SunColor;

in vec2 screen;

out vec4 fragColor;

void main() {
    vec2 offset = (screen - SunScreen.xy) * vec2(Viewport.x, 1.0);
    float d = length(offset) / max(SunScreen.z, 1.0e-4);
    float visible = texture(Visibility, vec2(0.5)).r * clamp(SunScreen.w, 0.0, 1.0);
    // Strength scales a broad 1/(1+d^2) glare; the corona adds a tight exponential halo.
    float glare = GlareParameters.x / (1.0 + d * d) + GlareParameters.y * exp(-d);
    fragColor = vec4(SunColor * glare * visible, 1.0) * ColorModulator;
}
