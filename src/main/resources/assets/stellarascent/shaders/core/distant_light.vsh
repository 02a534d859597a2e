#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D SkyMotion;
uniform mat4 ProjMat;
uniform vec3 SkyLayout;
uniform vec3 ObserverDelta;
uniform mat4 CosmicView;
uniform vec3 BillboardRight;
uniform vec3 BillboardUp;
uniform vec3 Optics;

out vec4 vertexColor;
out vec2 corner;

vec4 motion(int texel) {
    int width = max(int(SkyLayout.y), 1);
    return texelFetch(SkyMotion, ivec2(texel % width, texel / width), 0);
}

void main() {
    int pair = UV2.x;
    vec4 from = motion(2 * pair);
    vec4 to = motion(2 * pair + 1);
    vec4 emitter = mix(from, to, clamp(SkyLayout.z, 0.0, 1.0));
    vec4 view = CosmicView * vec4(emitter.xyz - ObserverDelta + Position, 1.0);
    // Billboards keep at least Optics.x (one texel at that distance) so far lights stay visible.
    float size = max(emitter.w, Optics.x * length(view.xyz));
    view.xyz += (BillboardRight * UV0.x + BillboardUp * UV0.y) * size;
    gl_Position = ProjMat * view;
    float twinkle = 1.0 + Optics.z * sin(float(pair) * 12.9898);
    vertexColor = vec4(Color.rgb * twinkle, Color.a * clamp(Optics.y, 0.0, 1.0) * (pair < int(SkyLayout.x) ? 1.0 : 0.0));
    corner = sign(UV0) * (UV2.y == 1 ? 0.5 : 1.0);
}
