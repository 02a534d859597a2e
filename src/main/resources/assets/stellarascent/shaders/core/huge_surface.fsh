#version 150

uniform sampler2D Coverage;
uniform sampler2D HorizonCoverage;
uniform sampler2D OpticalCoverage;
uniform sampler2D NativeSections;
uniform sampler2D SurfacePatterns;
uniform sampler2D PlanetAtlas;
uniform sampler2D PreviousAtlas;
uniform vec4 ColorModulator;
uniform vec4 CoverageInfo;
uniform vec3 FaceU;
uniform vec3 FaceV;
uniform vec4 HorizonInfo;
uniform vec3 HorizonEye;
uniform vec4 OpticalInfo;
uniform vec4 NativeSectionInfo;
uniform vec4 ScopeInfo;
uniform vec4 TileBounds;
uniform float NearTerrainRadius;
uniform float TerrainDepth;
uniform float DepthBias;
uniform vec2 DetailRange;
uniform float SurfaceLight;
uniform vec4 MaterialTint;
uniform vec4 PatternInfo;
uniform vec4 AtlasInfo;
uniform vec4 AtlasFace;
uniform float AtlasArrival;
uniform float NativeDetail;
uniform vec4 StarSurface;
uniform float StarPhase;
uniform vec3 StarDrift;
uniform float StarExposure;

in vec3 meshPosition;
in vec3 viewPosition;
in float height;
in vec4 vertexColor;

out vec4 fragColor;

// True where a mask (offset u, v, scale, active) marks the face position as drawn by other geometry.
bool covered(sampler2D mask, vec4 info, vec2 face) {
    if (info.w <= 0.5) return false;
    vec2 at = (face + info.xy) * info.z;
    return all(greaterThanEqual(at, vec2(0.0))) && all(lessThan(at, vec2(1.0))) && texture(mask, at).r > 0.5;
}

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7)) + StarPhase) * 43758.5453);
}

void main() {
    vec2 face = vec2(dot(meshPosition, FaceU), dot(meshPosition, FaceV));
    if (any(lessThan(face, TileBounds.xy)) || any(greaterThanEqual(face, TileBounds.zw))) discard;
    if (NearTerrainRadius > 0.0 && length(viewPosition.xz) < NearTerrainRadius) discard;
    if (covered(Coverage, CoverageInfo, face) || covered(OpticalCoverage, OpticalInfo, face)) discard;
    if (covered(HorizonCoverage, HorizonInfo, face) && length(face + HorizonInfo.xy - HorizonEye.xy) < HorizonEye.z) discard;
    if (ScopeInfo.w > 0.5) {
        vec2 scope = face + ScopeInfo.xy;
        if (all(greaterThanEqual(scope, vec2(0.0))) && all(lessThan(scope, vec2(ScopeInfo.z)))) discard;
    }
    // Native sections: count sections of 16 blocks from bottom, at the height offset from the mesh.
    if (NativeSectionInfo.w > 0.5) {
        float section = floor((height + NativeSectionInfo.x) / 16.0) - NativeSectionInfo.y;
        if (section >= 0.0 && section < NativeSectionInfo.z && covered(NativeSections, vec4(CoverageInfo.xy, CoverageInfo.z, 1.0), face)) discard;
    }

    vec3 color = vertexColor.rgb;
    if (AtlasInfo.w > 0.0) {
        vec2 at = AtlasFace.xy + clamp((face + AtlasInfo.xy) * AtlasInfo.z, 0.0, 1.0) * AtlasFace.zw;
        vec3 atlas = mix(texture(PreviousAtlas, at).rgb, texture(PlanetAtlas, at).rgb, clamp(AtlasArrival, 0.0, 1.0));
        // Refined native detail takes over from the atlas as it arrives.
        color = mix(atlas, color, clamp(NativeDetail, 0.0, 1.0));
    }
    float distance = length(viewPosition);
    // Detail fades out between the two distances of DetailRange; no range keeps full detail.
    float detail = DetailRange.y > DetailRange.x ? 1.0 - clamp((distance - DetailRange.x) / (DetailRange.y - DetailRange.x), 0.0, 1.0) : 1.0;
    if (PatternInfo.z >= 0.0) {
        vec2 tile = fract((face + PatternInfo.xy) / 16.0);
        vec3 pattern = texture(SurfacePatterns, vec2((tile.x + PatternInfo.z) / 16.0, tile.y)).rgb;
        vec3 tinted = MaterialTint.w > 0.5 ? pattern * MaterialTint.rgb : pattern;
        color = mix(color, color * tinted * 2.0, detail * 0.5);
    }
    if (StarSurface.w > 0.0) {
        vec3 cell = floor(vec3((face * StarSurface.z + StarSurface.xy) * StarSurface.w, 0.0) + StarDrift);
        color *= 0.85 + 0.3 * hash(cell);
        color *= 1.0 + StarExposure;
    }
    gl_FragDepth = clamp(gl_FragCoord.z + DepthBias * TerrainDepth, 0.0, 1.0);
    fragColor = vec4(color * SurfaceLight, vertexColor.a) * ColorModulator;
}
