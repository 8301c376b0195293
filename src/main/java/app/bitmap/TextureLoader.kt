/*
 * Wraps the GLES20 calls that create, refill and delete 2D textures, and allocates direct int
 * buffers. Every call acts on whichever GL context is current on the calling thread. loadTexture
 * and updateTexture both leave the 2D binding at 0, so a caller must bind a texture again before
 * drawing with it.
 */
package app.bitmap

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.pelvirel.renvelor.model.opengl.terrain.GenerateTextureException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer

/**
 * Texture and buffer names on the current GL context.
 */
object TextureLoader {

    /**
     * The buffer is direct and in native byte order, as GL calls that take a Buffer need. size
     * counts ints, so 4 allocates 16 bytes.
     */
    fun createIntBuffer(size: Int): IntBuffer =
        ByteBuffer.allocateDirect(size * Int.SIZE_BYTES).order(ByteOrder.nativeOrder()).asIntBuffer()

    /**
     * Uploads the bitmap into a new linear, edge-clamped texture and returns its name, leaving unit
     * 0's binding at 0.
     */
    fun loadTexture(bitmap: Bitmap): Int {
        val names = IntArray(1)
        GLES20.glGenTextures(1, names, 0)
        // Name 0 is never a texture, so it marks failure; the GL error code is shown in hex.
        if (names[0] == 0) {
            throw GenerateTextureException("glGenTextures failed: 0x" + Integer.toHexString(GLES20.glGetError()))
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Only level 0 is uploaded, which is enough because the LINEAR minifying filter reads no
        // mipmaps.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return names[0]
    }

    /**
     * Replaces the texels of a texture of the bitmap's size.
     */
    fun updateTexture(texture: Int, bitmap: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // The bitmap is written from the texture's corner at 0, 0 over the bitmap's own width and
        // height.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun deleteTextures(textures: IntArray) {
        GLES20.glDeleteTextures(textures.size, textures, 0)
    }
}
