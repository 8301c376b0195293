/*
 * A quadtree node that holds a tile coordinate and a state for the terrain layer. The state is
 * Culled, Subdivided with four children, or Drawable with a texture tile, a texture-coordinate
 * transform and the zoom distance to that tile's level. subdivide builds children one zoom level
 * deeper, and findNode walks only through Subdivided children to reach an exact index.
 */
package app.terrain

import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import opengl.GlTexture
import math.Matrix3

internal class TileNode(val index: TileCoordinate) {

    sealed class NodeState {
        class Drawable(
            val tile: Tile<GlTexture>,
            val transform: Matrix3,
            val depth: Int
        ) : NodeState() {
            /**
             * Value equality over tile, transform and depth, while Subdivided and Culled keep
             * identity equality.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Drawable) return false

                if (tile != other.tile) return false
                if (transform != other.transform) return false
                if (depth != other.depth) return false

                return true
            }

            override fun hashCode(): Int {
                var result = tile.hashCode()
                result = 31 * result + transform.hashCode()
                result = 31 * result + depth.hashCode()
                return result
            }

            override fun toString(): String {
                return "Drawable"
            }
        }

        class Subdivided(val children: List<TileNode>) : NodeState() {
            override fun toString(): String {
                return "Subdivided"
            }
        }
        object Culled : NodeState() {
            override fun toString(): String {
                return "Culled"
            }
        }
    }

    /**
     * Empty unless the state is Subdivided, so replacing the state discards the children.
     */
    val children: List<TileNode>
        get() = if (state is NodeState.Subdivided) (state as NodeState.Subdivided).children else listOf()

    var state: NodeState = NodeState.Culled

    /**
     * Each call makes four new Culled nodes at zoom + 1, at offsets (0,0), (1,0), (0,1) and (1,1)
     * from index.atZoom(zoom), and replaces any earlier children.
     */
    fun subdivide(): List<TileNode> {
        val zoom = index.zoom + 1
        val topLeftIndex = index.atZoom(zoom)

        val children = listOf(
            TileNode(topLeftIndex),
            TileNode(TileCoordinate(topLeftIndex.zoom, topLeftIndex.x + 1, topLeftIndex.y)),
            TileNode(TileCoordinate(topLeftIndex.zoom, topLeftIndex.x, topLeftIndex.y + 1)),
            TileNode(TileCoordinate(topLeftIndex.zoom, topLeftIndex.x + 1, topLeftIndex.y + 1))
        )
        state = NodeState.Subdivided(children)

        return children
    }

    /**
     * Returns null when no Subdivided child contains the index, as for a leaf or an index outside
     * this node.
     */
    fun findNode(index: TileCoordinate): TileNode? {
        if (this.index == index) {
            return this
        }

        return children
            .firstOrNull { it.index.contains(index) }
            ?.findNode(index)
    }

    override fun toString(): String {
        return index.toString()
    }
}
