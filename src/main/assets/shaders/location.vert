// A quad about the location, in its own units, placed by the model matrix.
attribute vec2 position;
uniform mat4 modelMatrix;
uniform mat4 viewProjection;
varying vec2 local;

void main() {
    local = position;
    gl_Position = viewProjection * modelMatrix * vec4(position, 0.0, 1.0);
}
