/*
 * LocationShader compiles the shared location vertex shader with the fragment shader a subclass
 * names, and looks up the position, modelMatrix and viewProjection locations. Each subclass then
 * looks up the uniforms its own fragment shader needs. All locations are fetched once, at
 * construction, and read back only through handle methods.
 */
package app.map.view

import android.content.Context
import app.gfx.shader.GlProgram

/**
 * The location marker's shaders: a quad about the location, placed by a model matrix.
 */
abstract class LocationShader(context: Context, fragmentShader: String) : GlProgram(context, "shaders/location.vert", fragmentShader) {
    /**
     * Private and set once, so callers go through the handle methods.
     */
    private val position = attribute("position")
    private val modelMatrix = uniform("modelMatrix")
    private val viewProjection = uniform("viewProjection")

    fun positionHandle() = position
    fun modelMatrixHandle() = modelMatrix
    fun viewProjectionHandle() = viewProjection
}

/**
 * The dot: fill ringed by a stroke, with a soft shadow outside.
 */
class MarkerShader(context: Context) : LocationShader(context, "shaders/marker.frag") {
    /**
     * Subclass properties are initialised after LocationShader's, so these lookups run after the
     * base ones.
     */
    private val fillColor = uniform("fillColor")
    private val strokeColor = uniform("strokeColor")
    private val size = uniform("size")
    private val shadowColor = uniform("shadowColor")
    private val outerColor = uniform("outerColor")

    fun fillColorHandle() = fillColor
    fun strokeColorHandle() = strokeColor
    fun sizeHandle() = size
    fun shadowColorHandle() = shadowColor
    fun outerColorHandle() = outerColor
}

/**
 * The accuracy circle: fill inside an edge line.
 */
class HorizontalAccuracyShader(context: Context) : LocationShader(context, "shaders/accuracy.frag") {
    private val fillColor = uniform("fillColor")
    private val strokeColor = uniform("strokeColor")
    private val innerRadius = uniform("innerRadius")
    private val strokeWidth = uniform("strokeWidth")

    fun fillColorHandle() = fillColor
    fun strokeColorHandle() = strokeColor
    fun innerRadiusHandle() = innerRadius
    fun strokeWidthHandle() = strokeWidth
}

/**
 * The bearing wedge: a fan of half-angle tilt, fading outwards.
 */
class BearingIndicatorShader(context: Context) : LocationShader(context, "shaders/bearing.frag") {
    private val color = uniform("color")
    private val tilt = uniform("tilt")

    fun colorHandle() = color
    fun tiltHandle() = tilt
}
