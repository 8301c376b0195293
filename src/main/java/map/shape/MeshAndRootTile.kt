/*
 * Pairs a mesh with the root tile that ShapeLayer uses to compute its transform.
 */
package map.shape

import app.gfx.Mesh
import app.map.tiles.TileCoordinate

data class MeshAndRootTile(
    val mesh: Mesh,
    val rootTile: TileCoordinate
)
