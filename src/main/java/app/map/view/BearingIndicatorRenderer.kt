/*
 * Draws a bearing arrow for one location as a quad that starts at the location and extends along
 * one axis, turned to the location's bearing and sized in dp. Each draw binds the shader and mesh,
 * points the position attribute at the 2-float vertices, uploads the transform, color and a
 * clamped accuracy tilt as uniforms, issues one indexed draw, then disables the attribute and
 * unbinds the mesh.
 */
package app.map.view

import android.content.Context
import android.opengl.GLES20
import android.util.Log
import app.map.texture.AngleUtil
import app.map.texture.LazyValue
import app.map.frame.MapViewFrameContext
import app.color.Color4
import map.geometry.Location
import app.gfx.Mesh
import app.render.RenderState
import math.Matrix4
import math.vector.Vector3

class BearingIndicatorRenderer(
    garbageCollector: RenderState,
    context: Context
) {
    companion object {
        val INDICATOR_COLOR = Color4(0f, 0.47843137f, 1f, 1f)
    }

    /**
     * The x range of 0 to 1 puts the quad's near edge on the origin, so after translation the
     * arrow begins at the location instead of straddling it; the two index triangles cover the
     * four corners.
     */
    private val mesh =
        Mesh(
            garbageCollector,
            floatArrayOf(
                0f, -1f,
                0f, 1f,
                1f, 1f,
                1f, -1f
            ),
            shortArrayOf(
                0, 1, 2,
                0, 2, 3
            )
        )

    private val shader: BearingIndicatorShader by LazyValue {
        try {
            BearingIndicatorShader(context)
        } catch (e: Exception) {
            Log.e("MapSDKBearingIndicator", e.message.toString())
            throw e
        }
    }

    /**
     * Define maximum/minimum tilt angle
     */
    private fun clampTilt(bearingAccuracyDegrees: Double) : Double {
        //acceptable tilt of arrow bearing/heading accuracy from location center (horizontal)
        val maximumArrowTilt = 90.0
        val minimumArrowTilt = 15.0

        // Clamps the accuracy into 15 to 90 degrees: 5 gives 15, 40 stays 40, and 120 gives 90.
        return Math.max(Math.min(bearingAccuracyDegrees, maximumArrowTilt), minimumArrowTilt)
    }

    private fun updateUniforms(mapViewFrameContext: MapViewFrameContext, location: Location) {
        val ptWorld = mapViewFrameContext.geographicToWorldPoint(location.geographicCoordinate, 0.0)

        // Read right to left, the vertices are scaled by 60 dp, rotated about z by bearing minus
        // 90 degrees, then translated; bearing 90 leaves the quad along +x, and bearing 0 turns it
        // by -90 degrees.
        val modelMatrix = Matrix4.translate(ptWorld)
            .multiply(Matrix4.rotate(Vector3(0f,0f,1f),
                AngleUtil.degreesToRadians(location.bearing - 90.0).toFloat()))
            .multiply(Matrix4.uniformScale(mapViewFrameContext.dpToWorld(60)))

        val tiltRadians: Float = AngleUtil.degreesToRadians(clampTilt(location.bearingAccuracyDegrees)).toFloat()

        shader.setMatrix(shader.modelMatrixHandle(), modelMatrix.data)
        shader.setMatrix(shader.viewProjectionHandle(), mapViewFrameContext.viewProjectionMatrix.data)
        shader.setVector4(shader.colorHandle(), INDICATOR_COLOR.asFloatArray)
        shader.setFloat(shader.tiltHandle(), tiltRadians)
    }

    fun draw(mapViewFrameContext: MapViewFrameContext, location: Location) {
        shader.bind()
        mesh.bind()

        GLES20.glEnableVertexAttribArray(shader.positionHandle())
        GLES20.glVertexAttribPointer(
            shader.positionHandle(), 2, GLES20.GL_FLOAT,
            false, 8, 0
        )

        updateUniforms(mapViewFrameContext, location)

        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, mesh.indexCount,
            GLES20.GL_UNSIGNED_SHORT, 0
        )

        GLES20.glDisableVertexAttribArray(shader.positionHandle())

        mesh.unbind()
    }

}
