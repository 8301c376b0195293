/*
 * Culls world-space axis-aligned boxes against a view-projection matrix. The constructor takes the
 * six clip planes from the matrix once, and intersects checks a box against all of them, so one
 * culler can test any number of boxes for that matrix.
 */
package culling

import math.Matrix4
import math.vector.Vector3

/**
 * The six planes of a view-projection's frustum, to test boxes in world space against.
 */
class FrustumCuller(viewProjection: Matrix4) {
    /**
     * Each plane as (a, b, c, d), inside where a·x + b·y + c·z + d ≥ 0: the last row of the
     * column-major matrix plus and minus each of the others.
     */
    private val planes = viewProjection.data.let { m ->
        (0..2).flatMap { row ->
            listOf(1f, -1f).map { sign -> FloatArray(4) { col -> m[col * 4 + 3] + sign * m[col * 4 + row] } }
        }
    }

    /**
     * False only when the box with these two opposite corners lies wholly outside one plane; a box
     * near a corner of the frustum may pass without being seen.
     */
    fun intersects(corner: Vector3, oppositeCorner: Vector3): Boolean = planes.all { (a, b, c, d) ->
        val x = if (a >= 0) maxOf(corner.x, oppositeCorner.x) else minOf(corner.x, oppositeCorner.x)
        val y = if (b >= 0) maxOf(corner.y, oppositeCorner.y) else minOf(corner.y, oppositeCorner.y)
        val z = if (c >= 0) maxOf(corner.z, oppositeCorner.z) else minOf(corner.z, oppositeCorner.z)
        // Only the box corner furthest along the plane's normal is tested. For example, plane (1,
        // 0, 0, −2) with the box's x running from 0 to 3 takes x = 3, and 3 − 2 ≥ 0, so the box
        // passes this plane.
        a * x + b * y + c * z + d >= 0
    }
}
