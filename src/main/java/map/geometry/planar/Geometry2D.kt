/*
 * Holds a planar orientation test for three map points, taken as the sign of a 2D cross product.
 */
package map.geometry.planar

import map.vector.MapVector2

object Geometry2D {
    /**
     * (b − a) × (c − a): positive when a, b, c turn counter-clockwise, zero when they are collinear.
     */
    fun orientation(a: MapVector2, b: MapVector2, c: MapVector2): Double = (b - a).cross(c - a)
}
