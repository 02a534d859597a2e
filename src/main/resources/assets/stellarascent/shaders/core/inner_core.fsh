#version 150

uniform vec4 ColorModulator;
uniform vec3 CoreViewer;

in vec3 corePosition;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec3 toViewer = CoreViewer - corePosition;
    float facing = length(toViewer) > 0.0 && length(corePosition) > 0.0 ? abs(dot(normalize(corePosition), normalize(toViewer))) : 1.0;
    fragColor = vec4(vertexColor.rgb * (0.6 + 0.4 * facing), vertexColor.a) * ColorModulator;
}
