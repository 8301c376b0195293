/*
 * Immutable set of terrain drawing settings: colours, tile size and indices, zoom limit, bitmap
 * tiles and an optional palette.
 */
package app.map

import android.graphics.Bitmap
import app.map.tiles.RootIndices
import app.map.tiles.TileSource

data class Terrain(
    val mapBackgroundColor: Int,
    val tileSize: Float,
    val rootIndices: RootIndices,
    val maxZoomLevel: Int,
    val bitmapTileSource: TileSource<Bitmap>,
    val tileColorTransformation: TerrainPalette?
)
