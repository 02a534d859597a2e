#version 150

uniform sampler2D Coverage;
uniform vec4 ColorModulator;
uniform vec4 CoverageInfo;
uniform vec3 FaceU;
uniform vec3 FaceV;
uniform float WorldUnits;

in vec3 meshPosition;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    if (CoverageInfo.w > 0.5) {
        vec2 face = vec2(dot(meshPosition, FaceU), dot(meshPosition, FaceV)) / max(WorldUnits, 1.0e-9);
        vec2 at = (face + CoverageInfo.xy) * CoverageInfo.z;
        if (all(greaterThanEqual(at, vec2(0.0))) && all(lessThan(at, vec2(1.0))) && texture(Coverage, at).r > 0.5) discard;
    }
    fragColor = vertexColor * ColorModulator;
}
