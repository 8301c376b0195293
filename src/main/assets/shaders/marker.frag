// The dot fills 60% of the quad and its stroke 80%; the shadow fades to the outer colour at the edge.
precision mediump float;
uniform vec4 fillColor;
uniform vec4 strokeColor;
uniform vec4 shadowColor;
uniform vec4 outerColor;
uniform float size;
varying vec2 local;

void main() {
    float r = length(local);
    float pixel = 1.0 / size;
    vec4 color = mix(shadowColor, outerColor, smoothstep(0.8, 1.0, r));
    color = mix(strokeColor, color, smoothstep(0.8 - pixel, 0.8, r));
    gl_FragColor = mix(fillColor, color, smoothstep(0.6 - pixel, 0.6, r));
}
