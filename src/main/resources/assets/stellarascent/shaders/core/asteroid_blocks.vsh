#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // Ambient 0.4 plus up to 0.6 from the two light directions.
    float light = min(1.0, 0.4 + 0.6 * 0.5 * (max(0.0, dot(Light0_Direction, Normal)) + max(0.0, dot(Light1_Direction, Normal))));
    vertexColor = vec4(Color.rgb * light, Color.a) * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
}
