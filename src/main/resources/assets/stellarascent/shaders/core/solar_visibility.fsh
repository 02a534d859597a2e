#version 150

uniform sampler2D SceneDepth;
uniform sampler2D PreviousVisibility;
uniform vec4 SunScreen;
uniform vec4 Viewport;
uniform vec4 DepthRegion;
uniform float Reopen;

in vec2 screen;

out vec4 fragColor;

void main() {
    // Samples a 5 x 5 grid over the sun's disc; depth 1 is open sky.
    float open = 0.0;
    for (int y = -2; y <= 2; y++) for (int x = -2; x <= 2; x++) {
        vec2 at = SunScreen.xy + vec2(float(x) / Viewport.x, float(y)) * SunScreen.z * 0.5;
        vec2 depthAt = DepthRegion.xy + clamp(at, 0.0, 1.0) * DepthRegion.zw;
        open += texture(SceneDepth, depthAt).r >= 1.0 ? 1.0 : 0.0;
    }
    float visible = open / 25.0 * step(0.0, SunScreen.w);
    float previous = texture(PreviousVisibility, screen).r;
    // A reopened view takes the new value at once; otherwise it eases toward it.
    float value = Reopen > 0.5 ? visible : mix(previous, visible, 0.25);
    fragColor = vec4(value, value, value, 1.0);
}
