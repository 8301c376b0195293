/*
 * Turns one subpath into an indexed stroke mesh anchored to a tile. The centre line is flattened,
 * with each cubic curve sampled in 16 steps. A root tile is then chosen from the line's extent,
 * and the points are converted into that tile's float coordinates with repeats dropped. Each point
 * yields a pair of vertices offset both ways along its mitred normal, and each pair of
 * neighbouring points is joined by two triangles.
 */
package map.shape

import app.gfx.Mesh
import app.map.tiles.TileCoordinate
import app.render.RenderState
import map.geometry.MapPoint
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Builds the stroke mesh of one subpath: two vertices per point of its centre line, (x, y) in
 * units of the root tile and the unit normal that the shader pushes them out along, one each way.
 */
object MeshAndRootTileFactory {
    private const val CURVE_STEPS = 16
    private const val MAX_ZOOM = 24
    private const val MITER_LIMIT = 4f

    fun create(garbageCollector: RenderState, subpath: Path.Subpath): MeshAndRootTile {
        val points = centreLine(subpath)
        val rootTile = rootTile(points)
        // Repeats are found by comparing the float values after conversion and only against the
        // previous kept point, so points that differ only below float precision also merge.
        val local = points.map { it.toPointInTile(rootTile, 0.0) }.fold(mutableListOf<FloatArray>()) { list, p ->
            // Repeated points give no direction, so they are left out.
            list.apply { if (isEmpty() || last()[0] != p.x || last()[1] != p.y) add(floatArrayOf(p.x, p.y)) }
        }
        // Each point takes eight floats: position and normal for one vertex, then the same
        // position with the normal negated for its partner, so point i owns vertices 2i and 2i +
        // 1.
        val vertices = FloatArray(local.size * 8)
        local.forEachIndexed { i, p ->
            val (nx, ny) = normalAt(local, i)
            floatArrayOf(p[0], p[1], nx, ny, p[0], p[1], -nx, -ny).copyInto(vertices, i * 8)
        }
        // Two triangles a segment, wound as the terrain quads are.
        val indices = ShortArray(maxOf(local.size - 1, 0) * 6)
        for (i in 0 until local.size - 1) {
            val a = i * 2
            // Segment i joins pairs i and i + 1. For example, i = 1 gives vertices 2, 4, 3 and 3,
            // 4, 5. With fewer than two points no indices are made.
            shortArrayOf(a, a + 2, a + 1, a + 1, a + 2, a + 3).copyInto(indices, i * 6)
        }
        return MeshAndRootTile(Mesh(garbageCollector, vertices, indices), rootTile)
    }

    private fun shortArrayOf(vararg values: Int) = ShortArray(values.size) { values[it].toShort() }

    /**
     * The start and every segment's end; a curve adds points along it.
     */
    private fun centreLine(subpath: Path.Subpath): List<MapPoint> {
        val points = mutableListOf(subpath.startingPosition)
        for (segment in subpath.segments) {
            val from = points.last()
            if (segment is Path.Subpath.Segment.BezierCurve) {
                // Steps 1 to 15 give the interior points at t = 1/16 to 15/16. The endpoint is
                // added below, as for a straight segment, so each curve contributes 16 points.
                for (step in 1 until CURVE_STEPS) {
                    val t = step.toDouble() / CURVE_STEPS
                    val u = 1 - t
                    val a = u * u * u
                    val b = 3 * u * u * t
                    val c = 3 * u * t * t
                    val d = t * t * t
                    points.add(MapPoint(
                        a * from.x + b * segment.cp1.x + c * segment.cp2.x + d * segment.destination.x,
                        a * from.y + b * segment.cp1.y + c * segment.cp2.y + d * segment.destination.y
                    ))
                }
            }
            points.add(segment.destination)
        }
        return points
    }

    /**
     * The tile holding the first point at the zoom where the path spans about one tile, so that its
     * points keep their precision as floats.
     */
    private fun rootTile(points: List<MapPoint>): TileCoordinate {
        val extent = maxOf(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })
        // The zoom is the largest one whose tile span 2^−zoom still covers the extent. For
        // example, an extent of 0.001 gives −ln(0.001)/ln 2 ≈ 9.97, so zoom 9, whose tile span of
        // 1/512 ≈ 0.00195 covers it. An extent of zero gives zoom 24.
        val zoom = if (extent > 0) floor(-ln(extent) / ln(2.0)).toInt().coerceIn(0, MAX_ZOOM) else MAX_ZOOM
        val tiles = (1 shl zoom).toDouble()
        // The first point's x·2^zoom, floored, is its tile column; for example, x = 0.3 at zoom 2
        // gives 1.2, so column 1.
        return TileCoordinate(zoom, floor(points[0].x * tiles).toInt(), floor(points[0].y * tiles).toInt())
    }

    /**
     * The left normal of the segment at an end; at a join the mean of both, lengthened so that the
     * stroke keeps its width round the corner.
     */
    private fun normalAt(points: List<FloatArray>, i: Int): Pair<Float, Float> {
        // With a single point there is no direction, so both of its vertices sit on the point
        // itself.
        if (points.size < 2) return 0f to 0f
        val before = if (i > 0) normal(points[i - 1], points[i]) else null
        val after = if (i < points.size - 1) normal(points[i], points[i + 1]) else null
        // A line end uses the normal of its one segment unchanged.
        if (before == null || after == null) return before ?: after!!
        val x = before.first + after.first
        val y = before.second + after.second
        val length = sqrt(x * x + y * y)
        // When the line doubles back, the two normals cancel out; the next segment's normal is
        // used rather than dividing by a near-zero length.
        if (length < 1e-6f) return after
        val cos = (x * after.first + y * after.second) / length
        // Here cos is the cosine between the bisector and a segment normal. For a right-angle turn
        // with normals (0, 1) and (1, 0): the sum is (1, 1), the length √2 and cos 0.707, so the
        // scale is 1.414/1.414 = 1 and the result (1, 1) has length √2. The stretch is capped at
        // 4× on sharp turns.
        val scale = minOf(1 / abs(cos), MITER_LIMIT) / length
        return x * scale to y * scale
    }

    private fun normal(from: FloatArray, to: FloatArray): Pair<Float, Float> {
        val dx = to[0] - from[0]
        val dy = to[1] - from[1]
        val length = sqrt(dx * dx + dy * dy)
        // This is the direction rotated 90° counter-clockwise, so direction (1, 0) gives (0, 1).
        // Repeats were dropped earlier, so the length is not zero for distinct float points.
        return -dy / length to dx / length
    }
}
