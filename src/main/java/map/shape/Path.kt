/*
 * Describes a path as a list of subpaths. Each subpath has a starting point, a chain of
 * straight-line or two-control-point Bezier segments, and a terrain id.
 */
package map.shape

import app.map.layers.TerrainId
import map.geometry.MapPoint

data class Path(val subpaths: List<Subpath>) {
    data class Subpath(val startingPosition: MapPoint, val segments: List<Segment>, val terrainId: TerrainId) {
        sealed class Segment {
            abstract val points: List<MapPoint>
            abstract val destination: MapPoint
            data class BezierCurve(val cp1: MapPoint, val cp2: MapPoint, override val destination: MapPoint) : Segment() {
                /**
                 * Control points come first and the destination last, in drawing order.
                 */
                override val points = listOf(cp1, cp2, destination)
            }
            data class Line(override val destination: MapPoint) : Segment() {
                override val points = listOf(destination)
            }
        }
    }
}
