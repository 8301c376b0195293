// A wedge along +x of half-angle tilt, fading out towards the quad's far edge.
precision mediump float;
uniform vec4 color;
uniform float tilt;
varying vec2 local;

void main() {
    float r = length(local);
    if (r > 1.0 || abs(atan(local.y, local.x)) > tilt) {
        discard;
    }
    gl_FragColor = vec4(color.rgb, color.a * (1.0 - r));
}
