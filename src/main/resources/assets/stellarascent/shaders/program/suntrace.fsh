#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D DiffuseDepthSampler;
uniform mat4 InvProj;
uniform mat4 InvView;
uniform vec3 SunDirection;
uniform vec3 CameraPosition;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(DiffuseSampler, texCoord);
    float depth = texture(DiffuseDepthSampler, texCoord).r;
    vec4 view = InvProj * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    view /= view.w;
    vec3 world = (InvView * view).xyz;
    vec3 ray = normalize(world);
    // Light scattered toward the eye along the sun's direction: geometry (depth < 1) takes it by
    // its distance from the camera, open sky fully, and the air thins with the absolute height.
    float along = pow(max(0.0, dot(ray, normalize(SunDirection))), 8.0);
    float reach = depth < 1.0 ? clamp(length(world) / 256.0, 0.0, 1.0) : 1.0;
    float air = exp(-max(world.y + CameraPosition.y - 64.0, 0.0) / 512.0);
    fragColor = vec4(scene.rgb + vec3(1.0, 0.9, 0.7) * along * reach * air * 0.25, 1.0);
}
