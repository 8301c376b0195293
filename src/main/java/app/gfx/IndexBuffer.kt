/*
 * Uploads a ShortArray of indices into one GL element array buffer and exposes the buffer's name
 * as ebo. The create block builds and fills the buffer, and the destroy block deletes it. Both
 * blocks are handed to the handle, and release() calls the handle's reset().
 */
package app.gfx

import android.opengl.GLES20
import app.bitmap.TextureLoader
import app.map.texture.ResettableLazy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * IndexBuffer: holds the element/index buffer for indexed draw calls.
 */
class IndexBuffer(val indices: ShortArray) {
    /**
     * Indices are copied into a direct, native-order buffer because GL reads raw memory.
     * position(0) rewinds after put so glBufferData reads from the first index. Sizes are in
     * bytes, so six indices upload 12 bytes.
     */
    private val handle = ResettableLazy<IndexBuffer, Int>(
        create = {
            val eboBuffer = TextureLoader.createIntBuffer(1)
            GLES20.glGenBuffers(1, eboBuffer)
            val ebo = eboBuffer.get(0)
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ebo)
            val bb = ByteBuffer.allocateDirect(indices.size * Short.SIZE_BYTES)
            bb.order(ByteOrder.nativeOrder())
            val ib = bb.asShortBuffer()
            ib.put(indices)
            ib.position(0)
            GLES20.glBufferData(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                indices.size * Short.SIZE_BYTES,
                ib,
                GLES20.GL_STATIC_DRAW,
            )
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
            ebo
        },
        destroy = { ebo ->
            GLES20.glDeleteBuffers(1, intArrayOf(ebo), 0)
        },
    )

    val ebo: Int by handle

    fun release() = handle.reset()
}
