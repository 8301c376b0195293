precision mediump float;
uniform sampler2D layerTexture;
varying vec2 uv;

void main() {
    gl_FragColor = texture2D(layerTexture, uv);
}
