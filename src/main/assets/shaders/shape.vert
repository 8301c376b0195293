// A stroke: its centre line in root-tile units, pushed out along texCoord by half the stroke width.
attribute vec2 position;
attribute vec2 texCoord;
uniform mat4 viewProjection;
uniform float dpScale;
uniform float span;
uniform vec2 tileTransform;
uniform float alpha;

void main() {
    vec2 world = (position + tileTransform) / alpha + texCoord * dpScale * 0.5;
    gl_Position = viewProjection * vec4(world, span, 1.0);
}
