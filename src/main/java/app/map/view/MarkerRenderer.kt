/*
 * Draws the location dot for one coordinate as a square centered on it and scaled to 15 dp. The
 * shader gets a blue fill, a white stroke, a translucent black shadow and a transparent outer
 * color, plus a size in pixels. Each draw binds the shader and mesh, sets the 2-float position
 * attribute, uploads these uniforms, draws the two triangles, and then disables the attribute and
 * unbinds the mesh.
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

class MarkerRenderer(
    garbageCollector: RenderState,
    context: Context
) {
    companion object {
        val BLUE = Color4(0f, 0.47843137f, 1f, 1f)
        val WHITE = Color4(1f, 1f, 1f, 1f)
        val SHADOW = Color4(0f, 0f, 0f, 0.25f)
        val TRANSPARENT = Color4(0f, 0f, 0f, 0f)
    }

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

    private val shader: MarkerShader by LazyValue {
        try {
            MarkerShader(context)
        } catch (e: Exception) {
            Log.e("MapSDKMarker", e.message.toString())
            throw e
        }
    }

    private fun updateUniforms(mapViewFrameContext: MapViewFrameContext, geographicCoordinate: GeographicCoordinate) {
        val ptWorld = mapViewFrameContext.geographicToWorldPoint(geographicCoordinate, 0.0)
        // Vertices are first scaled by 15 dp and then moved to the world point, so the corners sit
        // 15 dp from the center along each axis.
        val modelMatrix = Matrix4.translate(ptWorld).multiply(Matrix4.uniformScale(mapViewFrameContext.dpToWorld(15)))

        shader.setMatrix(shader.modelMatrixHandle(), modelMatrix.data)
        shader.setMatrix(shader.viewProjectionHandle(), mapViewFrameContext.viewProjectionMatrix.data)
        shader.setVector4(shader.fillColorHandle(), BLUE.asFloatArray)
        shader.setVector4(shader.strokeColorHandle(), WHITE.asFloatArray)
        // This uses the same 15 as the model scale, but multiplied by the density rather than
        // converted from dp.
        shader.setFloat(shader.sizeHandle(), 15 * mapViewFrameContext.mapViewContext.density)
        shader.setVector4(shader.shadowColorHandle(), SHADOW.asFloatArray)
        shader.setVector4(shader.outerColorHandle(), TRANSPARENT.asFloatArray)
    }

    fun draw(mapViewFrameContext: MapViewFrameContext, geographicCoordinate: GeographicCoordinate) {
        shader.bind()
        mesh.bind()

        GLES20.glEnableVertexAttribArray(shader.positionHandle())
        GLES20.glVertexAttribPointer(
            shader.positionHandle(), 2, GLES20.GL_FLOAT,
            false, 8, 0
        )

        updateUniforms(mapViewFrameContext, geographicCoordinate)

        // The int-offset form of glDrawElements reads indexCount unsigned shorts from the bound
        // element array buffer, starting at its beginning.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, mesh.indexCount,
            GLES20.GL_UNSIGNED_SHORT, 0
        )

        // Disabling the attribute after the draw keeps this position setup from carrying over to
        // the next draw that uses the same attribute index.
        GLES20.glDisableVertexAttribArray(shader.positionHandle())

        mesh.unbind()
    }
}
