/*
 * Pairs one vertex buffer and one index buffer built from the given arrays. The mesh binds both
 * together before drawing and frees both in release().
 */
package app.gfx

import android.opengl.GLES20
import app.render.RenderResource
import app.render.RenderState

class Mesh(
    garbageCollector: RenderState,
    vertexData: FloatArray,
    indexData: ShortArray,
) : RenderResource(garbageCollector) {
    internal val vertexBuffer = VertexBuffer(vertexData)
    internal val indexBuffer = IndexBuffer(indexData)
    /**
     * Count of indices, not triangles, as glDrawElements takes it: two triangles give 6.
     */
    val indexCount = indexData.size

    override fun release() {
        vertexBuffer.release()
        indexBuffer.release()
    }

    /**
     * vbo and ebo are read through each buffer's handle.
     */
    fun bind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.vbo)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.ebo)
    }

    fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

}
