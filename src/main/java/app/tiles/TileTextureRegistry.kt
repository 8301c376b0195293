package app.tiles

import android.graphics.Bitmap
import android.opengl.EGLContext
import app.map.render.TileTextureThread
import app.map.tiles.TileSource
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * Tile Texture Registry
 */
object TileTextureRegistry {

    // Texture Generation Thread
    private val textureThread = TileTextureThread().also { it.start() }

    // Empty
    val empty = ""

    // Texture Managers by Tile Source
    private val managersBySource = HashMap<TileSource<Bitmap>, TileTextureManager>()

    fun deleteTexture(texture: Int) = textureThread.deleteTexture(texture)

    /**
     * Get EGL Context
     */
    val eglContext: EGLContext?
        get() = textureThread.sharedContext

    /**
     * Get Ready Latch for EGL Context
     */
    val readyLatch: CountDownLatch
        get() = textureThread.initLatch

    /**
     * Synchronized so concurrent callers for one source get the same manager. All managers share
     * one render thread, started when this object is first accessed.
     */
    @Synchronized
    /**
     * Get Tile Texture Manager for Tile Source
     */
    fun getTextureManager(tileSource: TileSource<Bitmap>) =
        managersBySource.getOrPut(tileSource) { TileTextureManager(tileSource, textureThread) }

}
