// A stroke: its centre line in root-tile units, pushed out along texCoord by half the stroke width.
attribute vec2 position;
attribute vec2 texCoord;
uniform mat4 viewProjection;
uniform float dpScale;
uniform float elevation;
uniform vec2 tileTransform;
uniform float scale;

void main() {
    vec2 world = (position + tileTransform) / scale + texCoord * dpScale * 0.5;
    gl_Position = viewProjection * vec4(world, elevation, 1.0);
}
