package app.geometry

import app.triple.Triangle
import math.vector.Vector3

/**
 * @param normal plane normalized normal
 *
 * @param distance distance such that, for every point p on the plane,
 *                 [normal].[p] + distance = 0
 */
class Plane {
    constructor(triangle: Triangle) {
        // The normal's direction follows the triangle's winding: swapping two vertices flips it.
        normal =
            triangle.second.minus(triangle.first).cross(triangle.third.minus(triangle.first)).normalized()
        // This makes the first vertex satisfy normal·p + distance = 0.
        distance = - normal.multiply(triangle.first).sum()
    }

    constructor(normal: Vector3, distance: Float) {
        this.normal = normal
        this.distance = distance
    }

    val normal: Vector3
    val distance: Float

    /**
     * This is a signed distance, positive on the side the normal points to. It is a true length
     * only when normal is unit length, and the second constructor keeps the normal as given.
     */
    fun distanceTo(point: Vector3) =
        distance + normal.multiply(point).sum()

    override fun toString(): String =
        "Plane. Normal: $normal, Distance: $distance"
}
