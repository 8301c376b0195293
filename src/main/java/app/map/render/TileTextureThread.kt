/*
 * Runs a worker thread with its own EGL context on a pbuffer surface that turns queued work into
 * GL textures: tile bitmaps from a TileSource, palette bitmaps and texture deletions. Other
 * threads enqueue work under lock, which wakes the worker. The worker moves deletions out, peeks
 * the first tile and palette, does the GL work outside lock, notifies listeners, and only then
 * removes the finished request. Callers should wait on initLatch before reading sharedContext.
 */
package app.map.render

import android.graphics.Bitmap
import android.opengl.EGLContext
import android.opengl.GLES20
import app.bitmap.TextureLoader
import app.gl.EglHelper
import app.map.TerrainPalette
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import app.map.tiles.TileSource
import opengl.GlTexture
import app.tiles.TileListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore

class TileTextureThread : Thread() {

    /**
     * Set on the worker thread by initContext; other threads can read it once initLatch has been
     * counted down.
     */
    var sharedContext: EGLContext? = null
        private set
    /**
     * Fair binary semaphore guarding tileObservers during both registration and notification.
     */
    private val tileObserverSemaphore = Semaphore(1, true)
    private val tileObservers: MutableMap<TileSource<Bitmap>, TileListener> = mutableMapOf()
    private val observerSemaphore = Semaphore(1, true)
    private val observers = mutableListOf<TileListener>()
    /**
     * Guards texturesToDelete, tilesToLoad and transformations.
     */
    private val lock = Object()
    val initLatch = CountDownLatch(1)
    private val texturesToDelete: MutableList<Int> = mutableListOf()
    private val tilesToLoad: MutableList<TileToLoad> = mutableListOf()
    private val transformations: MutableList<TerrainPalette> = mutableListOf()

    /**
     * Called from run, so the context is made current on the worker thread that issues all later
     * GL calls.
     */
    fun initContext() {
        val eglHelper = EglHelper()
        sharedContext = eglHelper.getContext()
        eglHelper.makeCurrent(eglHelper.createPbufferSurface())
    }

    fun removeTransformation(transformation: TerrainPalette) {
        synchronized(lock) { transformations.remove(transformation) }
    }

    fun removeTileRequest(tileToLoad: TileToLoad) {
        synchronized(lock) { tilesToLoad.remove(tileToLoad) }
    }

    fun containsTile(list: List<TileToLoad>, tileSource: TileSource<Bitmap>, tileIndex: TileCoordinate): Boolean {
        return list.any { it.tileSource == tileSource && it.tileIndex == tileIndex }
    }

    fun registerObserver(tileSource: TileSource<Bitmap>, tileObserver: TileListener) {
        tileObserverSemaphore.acquire()
        tileObservers[tileSource] = tileObserver
        tileObserverSemaphore.release()
    }

    fun addObserver(observer: TileListener) {
        observerSemaphore.acquire()
        observers.add(observer)
        observerSemaphore.release()
    }

    /**
     * Takes no lock itself; run calls it and peekTileToLoad inside synchronized(lock).
     */
    fun peekTransformation(): TerrainPalette? {
        return transformations.firstOrNull()
    }

    fun peekTileToLoad(): TileToLoad? {
        return tilesToLoad.firstOrNull()
    }

    fun deleteTexture(texture: Int) {
        synchronized(lock) {
            texturesToDelete.add(texture)
            // Wakes the worker if it is waiting in run.
            lock.notifyAll()
        }
    }

    fun addTransformation(transformation: TerrainPalette) {
        synchronized(lock) {
            // A palette that is already queued is not added again, but the worker is still
            // notified.
            if (!transformations.contains(transformation)) {
                transformations.add(transformation)
            }
            lock.notifyAll()
        }
    }

    fun requestTile(tileSource: TileSource<Bitmap>, tileIndex: TileCoordinate) {
        synchronized(lock) {
            // A tile that is already queued or still loading is not queued again, because a
            // request leaves tilesToLoad only after its listener has been called.
            if (!containsTile(tilesToLoad, tileSource, tileIndex)) {
                tilesToLoad.add(TileToLoad(tileSource, tileIndex))
            }
            lock.notifyAll()
        }
    }

    override fun run() {
        name = "MVTexFac$id"
        initContext()
        initLatch.countDown()
        val pendingDeletions: MutableList<Int> = mutableListOf()
        while (!isInterrupted) {
            var tileToLoadValue: TileToLoad? = null
            var transformationValue: TerrainPalette? = null
            // Loops until there is work, so a wakeup with nothing queued leads to another wait.
            while (tileToLoadValue == null && pendingDeletions.isEmpty() && transformationValue == null) {
                synchronized(lock) {
                    tileToLoadValue = peekTileToLoad()
                    transformationValue = peekTransformation()
                    // Texture names are moved to a local list so the deletion runs outside lock.
                    while (texturesToDelete.isNotEmpty()) {
                        pendingDeletions.add(texturesToDelete.removeAt(0))
                    }
                    if (tileToLoadValue == null) {
                        // Waits only when no tile, palette or deletion is pending; wait releases
                        // lock so producers can enqueue.
                        if (pendingDeletions.isEmpty() && transformationValue == null) lock.wait()
                    }
                }
            }
            val finalTileToLoad = tileToLoadValue
            val finalTransformation = transformationValue

            // Deletions run first and outside lock, so callers of deleteTexture are not blocked by
            // GL work.
            if (pendingDeletions.isNotEmpty()) {
                TextureLoader.deleteTextures(pendingDeletions.toIntArray())
                pendingDeletions.clear()
            }

            if (finalTransformation != null) {
                val transformationTexture = GlTexture(TextureLoader.loadTexture(finalTransformation.createBitmap()))
                // Flushes so the texture upload commands are submitted before listeners use the
                // texture.
                GLES20.glFlush()
                observerSemaphore.acquire()
                for (observer in observers) {
                    observer.onTextureLoaded(finalTransformation, transformationTexture)
                }
                observerSemaphore.release()
                removeTransformation(finalTransformation)
            }

            if (finalTileToLoad != null) {
                val tile = finalTileToLoad.tileSource.invoke(finalTileToLoad.tileIndex)
                val textureTile = Tile(
                        tile.color?.let { GlTexture(TextureLoader.loadTexture(it)) },
                        tile.reflection?.let { GlTexture(TextureLoader.loadTexture(it)) },
                        tile.normal?.let { GlTexture(TextureLoader.loadTexture(it)) },
                        tile.lighting?.let { GlTexture(TextureLoader.loadTexture(it)) }
                )
                GLES20.glFlush()
                tileObserverSemaphore.acquire()
                // Only the listener registered for this tile's source is told about the loaded
                // tile.
                tileObservers[finalTileToLoad.tileSource]?.onTileLoaded(finalTileToLoad.tileIndex, textureTile)
                tileObserverSemaphore.release()
                removeTileRequest(finalTileToLoad)
            }

        }
    }

    /**
     * Data class equality on source and coordinate makes contains and remove match requests by
     * value.
     */
    data class TileToLoad(val tileSource: TileSource<Bitmap>, val tileIndex: TileCoordinate)

}
