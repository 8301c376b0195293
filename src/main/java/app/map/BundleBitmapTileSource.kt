/*
 * Produces bitmap tiles by filling pathTile's path templates with a tile coordinate and decoding
 * the files from a TileBundle, one per channel: color, reflection, normal and lighting.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import app.map.tiles.TileSource
import java.io.IOException

data class BundleBitmapTileSource(
    val bundle: TileBundle,
    val pathTile: Tile<String>
) : TileSource<Bitmap> {
    /**
     * An IOException when opening yields null; decodeStream also returns null for undecodable
     * data, and use closes the stream either way.
     */
    private fun loadBitmap(path: String, tileIndex: TileCoordinate): Bitmap? {
        return try {
            bundle.openStream(buildPath(path, tileIndex)).use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (exception: IOException) {
            null
        }
    }

    /**
     * Replaces every occurrence of each placeholder, for example tiles/{z}/{x}_{y}.png at x 3, y
     * 5, zoom 2 becomes tiles/2/3_5.png.
     */
    private fun buildPath(path: String, tileIndex: TileCoordinate): String {
        var result = path
        result = result.replace("{x}", tileIndex.x.toString())
        result = result.replace("{y}", tileIndex.y.toString())
        result = result.replace("{z}", tileIndex.zoom.toString())
        return result
    }

    /**
     * A channel without a template stays null, as does one whose file fails to load.
     */
    override fun invoke(tileIndex: TileCoordinate): Tile<Bitmap> {
        return Tile(
            pathTile.color?.let { loadBitmap(it, tileIndex) },
            pathTile.reflection?.let { loadBitmap(it, tileIndex) },
            pathTile.normal?.let { loadBitmap(it, tileIndex) },
            pathTile.lighting?.let { loadBitmap(it, tileIndex) }
        )
    }
}
