#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec3 meshPosition;
out vec3 viewPosition;
out float height;
out vec4 vertexColor;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    meshPosition = Position;
    viewPosition = view.xyz;
    height = UV0.x;
    vertexColor = Color;
}
