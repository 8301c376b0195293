// A terrain tile: the unit quad placed by the tile's offset and scale at the layer's elevation.
attribute vec2 position;
attribute vec2 texCoord;
uniform vec2 offset;
uniform float scale;
uniform float elevation;
uniform mat4 viewProjection;
uniform mat4 viewInverse;
uniform mat3 tileUvTransform;
varying vec2 uv;
varying vec3 toEye;

void main() {
    vec4 world = vec4((position + offset) / scale, elevation, 1.0);
    // An ancestor's texture stands in for a tile that has none: its uv are mapped onto it.
    uv = (tileUvTransform * vec3(texCoord, 1.0)).xy;
    toEye = (viewInverse * vec4(0.0, 0.0, 0.0, 1.0)).xyz - world.xyz;
    gl_Position = viewProjection * world;
}
