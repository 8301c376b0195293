/*
 * A screen position in pixels that can be added, subtracted, scaled and unprojected.
 * intersectTerrain maps the point to normalized device coordinates and unprojects near and far
 * points through the inverse view-projection matrix into a world ray. It then intersects that ray
 * with the terrain plane, returning null whenever Ray.intersect does.
 */
package map.geometry

import app.geometry.Plane
import app.map.texture.LazyValue
import math.Matrix4
import math.ray.Ray
import math.vector.Vector2
import math.vector.Vector3
import math.vector.Vector4
import kotlin.math.sqrt

class ScreenPointCoordinate(val x: Float, val y: Float) {

    /**
     * Distance from the screen origin, computed on first read; x and y are immutable, so it stays
     * valid.
     */
    internal val length by LazyValue { sqrt(x * x + y * y) }

    operator fun plus(other: ScreenPointCoordinate): ScreenPointCoordinate =
        ScreenPointCoordinate(x + other.x, y + other.y)

    operator fun minus(other: ScreenPointCoordinate): ScreenPointCoordinate =
        ScreenPointCoordinate(x - other.x, y - other.y)

    // Maps screen pixels to normalized device coordinates in [-1, 1], with y pointing up
    fun toNormalized(width: Float, height: Float) = Vector2(
        x = 2 * (x / width) - 1,
        y = -(2 * (y / height) - 1),
    )


    // Unprojects the near and far points of this screen position into a world-space ray
    private fun toViewRay(
        viewProjectionMatrixInverse: Matrix4,
        width: Float,
        height: Float
    ): Ray {
        // For example, on a 1000×500 view, pixel (250, 125) maps to (−0.5, 0.5): left of centre
        // and, since y is flipped, above it.
        val normalizedScreenCoordinate = toNormalized(width, height)

        // z values of −1 and 1 are the near and far clip planes in normalized device space, and w
        // of 1 makes both homogeneous points.
        val rayStartNds = Vector4(normalizedScreenCoordinate.x, normalizedScreenCoordinate.y, -1f, 1f)
        val rayEndNds = Vector4(normalizedScreenCoordinate.x, normalizedScreenCoordinate.y, 1f, 1f)

        val rayStartView = viewProjectionMatrixInverse.transform(rayStartNds)
        val rayEndView = viewProjectionMatrixInverse.transform(rayEndNds)

        // Dividing by w undoes the perspective divide. Without it, the points stay scaled by their
        // w and the ray would not pass through the pixel.
        val rayStart4 = rayStartView / rayStartView.w
        val rayEnd4 = rayEndView / rayEndView.w

        val rayStart = rayStart4.toVector3()
        // The direction is end minus start, pointing from the near point toward the far point, and
        // is scaled to unit length.
        val rayDirection = rayEnd4.minus(rayStart4).toVector3().normalized()

        return Ray(
            rayStart,
            rayDirection
        )

    }


    /**
     * Divides rather than multiplies, so scale(2f) turns (100, 40) into (50, 20).
     */
    fun scale(scale: Float): ScreenPointCoordinate =
        ScreenPointCoordinate(x / scale, y / scale)

    fun intersectTerrain(
        viewProjectionMatrixInverse: Matrix4,
        terrainPlane: Plane,
        width: Float,
        height: Float
    ): Vector3? {
        // Returns null whenever the ray does not meet the plane, as reported by Ray.intersect.
        return toViewRay(viewProjectionMatrixInverse, width, height).intersect(terrainPlane)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenPointCoordinate) return false

        // Float compareTo makes NaN match NaN and 0f differ from −0f, consistent with hashCode.
        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "ScreenPointCoordinate(x=$x, y=$y)"
    }

}
