/*
 * Uploads a FloatArray of vertices into one GL array buffer and exposes the buffer's name as vbo.
 * It works like IndexBuffer, with floats in place of shorts. The handle holds the create and
 * destroy blocks, and release() calls its reset().
 */
package app.gfx

import android.opengl.GLES20
import app.bitmap.TextureLoader
import app.map.texture.ResettableLazy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * VertexBuffer: holds the vertex buffer data.
 */
class VertexBuffer(val vertices: FloatArray) {
    /**
     * Sizes are in bytes, so 9 floats upload 36 bytes. The buffer is unbound after upload so that
     * later array-buffer calls do not change it.
     */
    private val handle = ResettableLazy<VertexBuffer, Int>(
        create = {
            val vboBuffer = TextureLoader.createIntBuffer(1)
            GLES20.glGenBuffers(1, vboBuffer)
            val vbo = vboBuffer.get(0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
            val bb = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
            bb.order(ByteOrder.nativeOrder())
            val fb = bb.asFloatBuffer()
            fb.put(vertices)
            fb.position(0)
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                vertices.size * Float.SIZE_BYTES,
                fb,
                GLES20.GL_STATIC_DRAW,
            )
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            vbo
        },
        destroy = { vbo ->
            GLES20.glDeleteBuffers(1, intArrayOf(vbo), 0)
        },
    )

    val vbo: Int by handle

    fun release() = handle.reset()
}
