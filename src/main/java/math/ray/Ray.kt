/*
 * Intersects the line through origin along direction with a plane. approach is normal·direction,
 * and the step along direction is −plane.distanceTo(origin) divided by approach.
 */
package math.ray

import app.geometry.Plane
import math.vector.Vector3

class Ray(val origin: Vector3, val direction: Vector3) {

    /**
     * The ray is taken as a whole line, so a point behind the origin counts too. Null when the
     * ray runs parallel to the plane.
     */
    fun intersect(plane: Plane): Vector3? {
        val approach = plane.normal.multiply(direction).sum()
        if (approach == 0f) return null
        return origin + direction * (-plane.distanceTo(origin) / approach)
    }
}
