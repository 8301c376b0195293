/*
 * Keeps loaded tiles by coordinate and textures by palette behind soft references. The garbage
 * collector may reclaim them under memory pressure, after which a get returns null. Every method
 * is synchronized on the cache instance.
 */
package app.tiles

import opengl.GlTexture
import app.map.TerrainPalette
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import java.lang.ref.SoftReference

/**
 * Texture Cache
 */
class TextureCache {

    /**
     * Entries are never removed. A collected reference stays as a key whose get yields null until
     * a later put replaces it.
     */
    private val tilesByIndex = mutableMapOf<TileCoordinate, SoftReference<Tile<GlTexture>>>()
    private val texturesByTransformation = mutableMapOf<TerrainPalette, SoftReference<GlTexture>>()

    /**
     * Get tile for index
     */
    @Synchronized
    fun getTile(tileIndex: TileCoordinate): Tile<GlTexture>? {
        // Null both when nothing was stored and when the stored tile has been collected.
        return tilesByIndex[tileIndex]?.get()
    }

    /**
     * Get texture for transformation
     */
    @Synchronized
    fun getTexture(tileColorTransformation: TerrainPalette): GlTexture? {
        return texturesByTransformation[tileColorTransformation]?.get()
    }

    /**
     * Put texture in cache
     */
    @Synchronized
    fun putTexture(tileColorTransformation: TerrainPalette, openGLTexture: GlTexture) {
        // Replaces any earlier texture stored for the same palette.
        texturesByTransformation[tileColorTransformation] = SoftReference(openGLTexture)
    }

    /**
     * Put tile in cache
     */
    @Synchronized
    fun putTile(tileIndex: TileCoordinate, tile: Tile<GlTexture>) {
        tilesByIndex[tileIndex] = SoftReference(tile)
    }

}
