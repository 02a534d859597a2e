#version 150

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec4 Bounds;

out vec2 screen;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // The clip-space quad covers Bounds (left, bottom, right, top) of the screen in 0..1.
    screen = mix(Bounds.xy, Bounds.zw, Position.xy * 0.5 + 0.5);
}
