/*
 * Draws the horizontal accuracy circle for one coordinate as a square centered on it, scaled so
 * its half-width equals the accuracy distance converted to pixels. The shader receives fill and
 * stroke colors plus an inner radius and a stroke width, both scaled by screen density. Each draw
 * binds the shader and mesh, sets the 2-float position attribute, uploads the uniforms, draws six
 * indices, and then disables the attribute and unbinds the mesh.
 */
package app.map.view

import android.content.Context
import android.opengl.GLES20
import android.util.Log
import app.map.texture.LazyValue
import app.map.frame.MapViewFrameContext
import app.color.Color4
import map.geometry.GeographicCoordinate
import app.gfx.Mesh
import app.render.RenderState
import math.Matrix4

class HorizontalAccuracyRenderer(
    garbageCollector: RenderState,
    context: Context
) {
    companion object {
        val INNER_COLOR = Color4(0f, 0.47843137f, 1f, 0.15f)
        val OUTER_COLOR = Color4(1f, 1f, 1f, 0.8f)
    }

    /**
     * The corners span -1 to 1, so the square is centered on the origin and the scale in
     * updateUniforms becomes its radius.
     */
    private val mesh =
        Mesh(
            garbageCollector,
            floatArrayOf(
                -1f, -1f,
                -1f, 1f,
                1f, 1f,
                1f, -1f
            ),
            shortArrayOf(
                0, 1, 2,
                0, 2, 3
            )
        )

    /**
     * Errors from building the shader are logged under a tag and rethrown, so a failure still
     * reaches the caller of draw.
     */
    private val shader: HorizontalAccuracyShader by LazyValue {
        try {
            HorizontalAccuracyShader(context)
        } catch (e: Exception) {
            Log.e("MapSDKHorizontalAccuracy", e.message.toString())
            throw e
        }
    }

    private fun updateUniforms(
        mapViewFrameContext: MapViewFrameContext,
        geographicCoordinate: GeographicCoordinate,
        horizontalAccuracy: Double
    ) {
        val density = mapViewFrameContext.mapViewContext.density
        val ptWorld = mapViewFrameContext.geographicToWorldPoint(geographicCoordinate, 0.0)
        val radiusPixels = mapViewFrameContext.toPixelDistance(geographicCoordinate, horizontalAccuracy)
        // Scaling comes before translation: an accuracy that maps to 40 pixels puts each corner 40
        // units from the world point on each axis.
        val modelMatrix =
            Matrix4
                .translate(ptWorld)
                .multiply(Matrix4.uniformScale(radiusPixels))

        shader.setMatrix(shader.modelMatrixHandle(), modelMatrix.data)
        shader.setMatrix(shader.viewProjectionHandle(), mapViewFrameContext.viewProjectionMatrix.data)
        shader.setVector4(shader.fillColorHandle(), INNER_COLOR.asFloatArray)
        shader.setVector4(shader.strokeColorHandle(), OUTER_COLOR.asFloatArray)

        // The inner radius depends only on density, not on the accuracy.
        shader.setFloat(shader.innerRadiusHandle(), 2 * density)
        // Stroke width grows with the radius. For example, radius 100, dpToWorldScale 2 and
        // density 1 give 50.
        shader.setFloat(shader.strokeWidthHandle(), density * (radiusPixels / mapViewFrameContext.dpToWorldScale))
    }

    fun draw(mapViewFrameContext: MapViewFrameContext, geographicCoordinate: GeographicCoordinate, horizontalAccuracy: Double) {
        shader.bind()
        mesh.bind()

        GLES20.glEnableVertexAttribArray(shader.positionHandle())
        // Each vertex is two floats, so the stride is 8 bytes and the data starts at offset 0.
        GLES20.glVertexAttribPointer(
            shader.positionHandle(), 2, GLES20.GL_FLOAT,
            false, 8, 0
        )

        updateUniforms(mapViewFrameContext, geographicCoordinate, horizontalAccuracy)

        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, mesh.indexCount,
            GLES20.GL_UNSIGNED_SHORT, 0
        )

        GLES20.glDisableVertexAttribArray(shader.positionHandle())

        mesh.unbind()
    }
}
