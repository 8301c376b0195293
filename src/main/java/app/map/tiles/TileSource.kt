/*
 * Calling a source with a coordinate returns that tile's layers.
 */
package app.map.tiles

/**
 * Loads tiles. Sources also key texture managers, so they compare by value.
 */
interface TileSource<T> {
    operator fun invoke(tileIndex: TileCoordinate): Tile<T>
}
