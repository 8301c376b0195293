// Tile colour (or the base colour), reflection, the mix colour, the palette at the phase, lights,
// then grey when colour is off: the order of GlRenderer.computeClearColor.
precision mediump float;
uniform vec4 baseColor;
uniform vec4 mixColor;
uniform float alpha;
uniform int grayscale;
uniform int hasColor;
uniform sampler2D colorTexture;
uniform int hasReflection;
uniform sampler2D reflectionTexture;
uniform int hasNormal;
uniform sampler2D normalTexture;
uniform int hasLighting;
uniform sampler2D lightingTexture;
uniform float lightsIntensity;
uniform int hasPalette;
uniform sampler2D paletteTexture;
uniform float phase;
varying vec2 uv;
varying vec3 toEye;

void main() {
    vec4 color = hasColor == 1 ? texture2D(colorTexture, uv) : baseColor;
    vec3 normal = hasNormal == 1 ? normalize(texture2D(normalTexture, uv).xyz * 2.0 - 1.0) : vec3(0.0, 0.0, -1.0);
    if (hasReflection == 1) {
        float facing = abs(dot(normal, normalize(toEye)));
        color.rgb = mix(color.rgb, vec3(1.0), texture2D(reflectionTexture, uv).r * pow(facing, 8.0));
    }
    color.rgb = mix(color.rgb, mixColor.rgb, mixColor.a);
    if (hasPalette == 1) {
        // Each channel looks itself up in the palette's column for the phase, as TerrainPalette.tintColor.
        color.rgb = vec3(
            texture2D(paletteTexture, vec2(phase, color.r)).r,
            texture2D(paletteTexture, vec2(phase, color.g)).g,
            texture2D(paletteTexture, vec2(phase, color.b)).b);
    }
    if (hasLighting == 1) {
        color.rgb = min(color.rgb + texture2D(lightingTexture, uv).rgb * lightsIntensity, 1.0);
    }
    if (grayscale == 1) {
        color.rgb = vec3((color.r + color.g + color.b) / 3.0);
    }
    gl_FragColor = vec4(color.rgb, color.a * alpha);
}
