// strokeWidth is the circle's radius in pixels; the outermost innerRadius pixels are its edge line.
precision mediump float;
uniform vec4 fillColor;
uniform vec4 strokeColor;
uniform float innerRadius;
uniform float strokeWidth;
varying vec2 local;

void main() {
    float pixels = length(local) * strokeWidth;
    if (pixels > strokeWidth) {
        discard;
    }
    gl_FragColor = pixels > strokeWidth - innerRadius ? strokeColor : fillColor;
}
