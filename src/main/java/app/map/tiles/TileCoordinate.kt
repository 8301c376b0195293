/*
 * Relates tiles across zoom levels with bit shifts. It finds ancestors and top-left descendants,
 * tests containment, and builds the texture transform that lets a coarser tile's texture be
 * sampled in place of a finer one.
 */
package app.map.tiles

import app.map.texture.zoomScale
import math.Matrix3

/**
 * A tile at zoom, where the map is zoom.zoomScale tiles wide and high.
 */
data class TileCoordinate(val zoom: Int, val x: Int, val y: Int) {

    /**
     * The ancestor that covers this tile at a lower zoom, or the top-left descendant at a higher
     * one: (2, 5, 3) at zoom 1 gives (1, 2, 1), at zoom 3 (3, 10, 6).
     */
    fun atZoom(zoom: Int): TileCoordinate {
        val levels = zoom - this.zoom
        return if (levels >= 0) {
            // Going down, each level doubles both indices, which lands on the top-left child.
            TileCoordinate(zoom, x shl levels, y shl levels)
        } else {
            // Going up, an arithmetic shift halves each index per level, rounding down, so (2, 5,
            // 3) at zoom 1 gives x 2, y 1.
            TileCoordinate(zoom, x shr -levels, y shr -levels)
        }
    }

    /**
     * True for this tile and every tile beneath it.
     */
    fun contains(other: TileCoordinate) = other.zoom >= zoom && other.atZoom(zoom) == this

    /**
     * Maps the texture coordinates of [descendant] into this tile's, so that this tile's texture
     * can stand in for it. Column-major, as glUniformMatrix3fv takes it.
     */
    fun uvTransformTo(descendant: TileCoordinate): Matrix3 {
        // Example: this (1, 0, 0) and descendant (3, 2, 1) give tiles 4, scale 0.25 and offsets
        // (0.5, 0.25), so u′ = 0.25u + 0.5 and v′ = 0.25v + 0.25.
        val tiles = (descendant.zoom - zoom).zoomScale
        val scale = (1 / tiles).toFloat()
        val offsetX = (descendant.x / tiles - x).toFloat()
        val offsetY = (descendant.y / tiles - y).toFloat()
        return Matrix3(floatArrayOf(scale, 0f, 0f, 0f, scale, 0f, offsetX, offsetY, 1f))
    }
}
