/*
 * Connects one tile source to the shared texture thread. On a cache miss, the getters ask the
 * thread to build the tile or texture and return null. When the thread calls back, the result is
 * cached first and then pushed to every registered observer. New observers wait in a pending set
 * with its own semaphore and are merged in at the next callback, so addObserver does not wait for
 * a notification in progress.
 */
package app.tiles

import opengl.GlTexture
import app.map.TerrainPalette
import app.map.render.TileTextureThread
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import app.map.tiles.TileSource
import android.graphics.Bitmap
import java.util.WeakHashMap
import java.util.concurrent.Semaphore

/**
 * Tile Texture Manager
 */
class TileTextureManager(

    private val tileSource: TileSource<Bitmap>,
    private val textureFactory: TileTextureThread

) : TileListener {

    // Tile Cache
    private val cache = TextureCache()

    /**
     * On texture tile load
     */
    override fun onTileLoaded(tileIndex: TileCoordinate, openGlTextureTile: Tile<GlTexture>) {
        // The cache is filled before observers run, so an observer calling getTile during
        // notification finds the tile.
        cache.putTile(tileIndex, openGlTextureTile)
        // Locks are taken as observersLock then pendingLock, and addObserver takes only
        // pendingLock. The observers lock is held through every callback, so an observer must not
        // reach another loaded callback synchronously.
        observersLock.acquire()
        pendingLock.acquire()
        // An observer added through addObserver is first notified by the load that follows its
        // addition.
        observers.putAll(pendingObservers)
        pendingObservers.clear()
        pendingLock.release()
        observers.forEach { (observer, _) -> observer.onTileLoaded(tileIndex, openGlTextureTile) }
        observersLock.release()
    }

    /**
     * On texture load
     */
    override fun onTextureLoaded(
        tileColorTransformation: TerrainPalette,
        openGLTexture: GlTexture
    ) {
        cache.putTexture(tileColorTransformation, openGLTexture)
        observersLock.acquire()
        pendingLock.acquire()
        observers.putAll(pendingObservers)
        pendingObservers.clear()
        pendingLock.release()
        observers.forEach { (observer, _) ->
            observer.onTextureLoaded(tileColorTransformation, openGLTexture)
        }
        observersLock.release()
    }

    // Texture Cache Observers
    private val observers = WeakHashMap<TextureObserver, Unit>()
    /**
     * A single fair permit makes this act as a lock that serves waiting threads in arrival order.
     */
    private val observersLock = Semaphore(1, true)

    // Pending Observers
    private val pendingObservers = WeakHashMap<TextureObserver, Unit>()
    private val pendingLock = Semaphore(1, true)

    // Register Tile Source
    init {
        // Kotlin runs initializers and init blocks in textual order, so this block must stay below
        // the observer fields. A callback during registration would otherwise find them
        // uninitialized.
        textureFactory.registerObserver(tileSource, this)
        textureFactory.addObserver(this)
    }

    /**
     * Add an observer of tile texture updates
     */
    fun addObserver(openGLTextureTileManagerObserver: TextureObserver) {
        pendingLock.acquire()
        pendingObservers[openGLTextureTileManagerObserver] = Unit
        pendingLock.release()
    }

    /**
     * Get a texture transformation
     */
    fun getTexture(tileColorTransformation: TerrainPalette): GlTexture? {
        cache.getTexture(tileColorTransformation)?.let {
            return it
        }
        // Each miss queues the palette again, and the caller gets the texture later through
        // onTextureLoaded or a repeated call.
        textureFactory.addTransformation(tileColorTransformation)
        return null
    }

    /**
     * Get a texture tile identified by index
     */
    fun getTile(tileIndex: TileCoordinate): Tile<GlTexture>? {
        cache.getTile(tileIndex)?.let {
            return it
        }
        // A miss returns null immediately, and the tile arrives later through onTileLoaded.
        textureFactory.requestTile(tileSource, tileIndex)
        return null
    }

}
