/*
 * Builds the stroke program from its two shader assets and looks up each attribute and uniform
 * location once, at construction. A renderer then binds the program and feeds these locations
 * through GlProgram's setters. A name missing from the compiled shaders yields -1.
 */
package app.gfx.shader

import android.content.Context

/**
 * Strokes: a centre line in root-tile units pushed out sideways by half the stroke width.
 */
class ShapeShader(context: Context) : GlProgram(context, "shaders/shape.vert", "shaders/shape.frag") {
    val positionLocation = attribute("position")
    val texCoordLocation = attribute("texCoord")
    val viewProjectionMatrixLocation = uniform("viewProjection")
    val dpScaleLocation = uniform("dpScale")
    val elevationLocation = uniform("elevation")
    val colorLocation = uniform("color")
    val tileTransformLocation = uniform("tileTransform")
    val scaleLocation = uniform("scale")
}
