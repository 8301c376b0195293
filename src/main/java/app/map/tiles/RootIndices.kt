package app.map.tiles

/**
 * The grid of root tiles, width × height, starting at rootIndex.
 */
data class RootIndices(val rootIndex: TileCoordinate, val width: Int, val height: Int)
