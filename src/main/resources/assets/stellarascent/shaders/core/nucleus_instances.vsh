#version 150

in vec3 Position;
in vec4 Color;

uniform sampler2D Nuclei;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec4 vertexColor;

void main() {
    vec4 centre = texelFetch(Nuclei, ivec2(gl_InstanceID * 2, 0), 0);
    float intensity = texelFetch(Nuclei, ivec2(gl_InstanceID * 2 + 1, 0), 0).r;
    vec4 view = ModelViewMat * vec4(centre.xyz + Position * centre.w, 1.0);
    gl_Position = ProjMat * view;
    vertexColor = vec4(Color.rgb, Color.a * intensity);
}
