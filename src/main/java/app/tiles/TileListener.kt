/*
 * Two listener interfaces with the same pair of callbacks: TileListener for the texture thread's
 * uploads and TextureObserver for a TileTextureManager's cache. Each receives either a tile
 * coordinate with its per-layer GL textures, or a TerrainPalette with the single texture built for
 * it.
 */
package app.tiles

import app.map.TerrainPalette
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import opengl.GlTexture

/**
 * Told by the texture thread of each tile it uploads and each palette texture it builds.
 */
interface TileListener {
    fun onTileLoaded(tileIndex: TileCoordinate, openGlTextureTile: Tile<GlTexture>)

    fun onTextureLoaded(tileColorTransformation: TerrainPalette, openGLTexture: GlTexture)
}

/**
 * Told by a TileTextureManager of the tiles and palette textures it caches.
 */
interface TextureObserver {
    fun onTileLoaded(tileIndex: TileCoordinate, openGlTextureTile: Tile<GlTexture>)

    fun onTextureLoaded(tileColorTransformation: TerrainPalette, openGLTexture: GlTexture)
}
