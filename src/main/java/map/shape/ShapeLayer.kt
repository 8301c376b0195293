/*
 * Draws one stroke mesh with a shape shader that is built only when first used. draw binds the
 * shader and the mesh, maps the position and texture-coordinate attributes into the interleaved
 * vertex buffer, sets the frame and stroke uniforms, issues one indexed triangle draw, then
 * unbinds the mesh.
 */
package map.shape

import android.content.Context
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_TRIANGLES
import android.opengl.GLES20.GL_UNSIGNED_SHORT
import android.opengl.GLES20.glDrawElements
import android.opengl.GLES20.glEnableVertexAttribArray
import android.opengl.GLES20.glVertexAttribPointer
import android.util.Log
import app.color.Color4
import app.gfx.shader.ShapeShader
import app.map.frame.MapViewFrameContext
import app.map.texture.LazyValue

class ShapeLayer(context: Context) {

    companion object {}

    /**
     * If building the shader fails, the error is logged and then rethrown to the caller.
     */
    val shader by LazyValue {
        try {
            ShapeShader(context)
        } catch (e: Exception) {
            Log.e("MapViewSDKShapeLayer", e.message.toString())
            throw e
        }
    }

    fun draw(mapViewFrameContext: MapViewFrameContext, meshAndRootTile: MeshAndRootTile, strokeWidth: Float, mixedStrokeColor: Color4, elevation: Double) {
        val (tileTransform, scale) = mapViewFrameContext.computeTileTransform(meshAndRootTile.rootTile)
        shader.bind()
        // Attribute Array をロード
        meshAndRootTile.mesh.bind()
        // Attribute を位置に割り当て
        glEnableVertexAttribArray(shader.positionLocation)
        // Each vertex is 16 bytes: position is two floats at offset 0, and the texture coordinate
        // is two floats at offset 8.
        glVertexAttribPointer(shader.positionLocation, 2, GL_FLOAT, false, 16, 0)
        glEnableVertexAttribArray(shader.texCoordLocation)
        glVertexAttribPointer(shader.texCoordLocation, 2, GL_FLOAT, false, 16, 8)
        // シェーダーの事前設定
        val worldElevation = (elevation * mapViewFrameContext.mapToWorldScale).toFloat()
        shader.setMatrix(shader.viewProjectionMatrixLocation, mapViewFrameContext.viewProjectionMatrix.data)
        // Stroke width in dp is converted to world units, so 4 dp at a dpToWorldScale of 0.5 gives
        // 2.
        shader.setFloat(shader.dpScaleLocation, strokeWidth * mapViewFrameContext.dpToWorldScale)
        // The elevation uniform gets the elevation scaled by mapToWorldScale, e.g. 0.5 * 0.4 = 0.2.
        shader.setFloat(shader.elevationLocation, worldElevation)
        shader.setVector4(shader.colorLocation, mixedStrokeColor.asFloatArray)
        shader.setVector2(shader.tileTransformLocation, tileTransform)
        shader.setFloat(shader.scaleLocation, scale)
        // 描画
        glDrawElements(GL_TRIANGLES, meshAndRootTile.mesh.indexCount, GL_UNSIGNED_SHORT, 0)
        // Attribute Array をアンロード
        meshAndRootTile.mesh.unbind()
    }
}
