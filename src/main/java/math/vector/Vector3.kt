/*
 * A float 3D vector. Dot products are built as multiply followed by sum, and it also offers cross
 * products, angles, and point transformation through Matrix4 with division by w.
 */
package math.vector

import math.Matrix4
import kotlin.math.acos
import kotlin.math.sqrt

data class Vector3(val x: Float, val y: Float, val z: Float) {

    constructor(xy: Vector2, z: Float) : this(xy.x, xy.y, z)

    operator fun plus(other: Vector3) = Vector3(x + other.x, y + other.y, z + other.z)

    operator fun minus(other: Vector3) = Vector3(x - other.x, y - other.y, z - other.z)

    operator fun times(factor: Float) = Vector3(x * factor, y * factor, z * factor)

    fun negated() = Vector3(-x, -y, -z)

    val length: Float
        get() = sqrt(x * x + y * y + z * z)

    /**
     * A zero vector gives NaN components.
     */
    fun normalized() = times(1f / length)

    /**
     * The cross product is right-handed: x cross y gives z, and swapping the operands negates the
     * result.
     */
    fun cross(other: Vector3) = Vector3(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x
    )

    /**
     * Component-wise product; its sum() is the dot product.
     */
    fun multiply(other: Vector3) = Vector3(x * other.x, y * other.y, z * other.z)

    /**
     * Combined with multiply this gives the dot product; for example, (1, 2, 3)·(4, 5, 6) = 4 + 10
     * + 18 = 32.
     */
    fun sum() = x + y + z

    /**
     * Radians between the two directions, 0..π.
     */
    fun angleTo(other: Vector3): Float =
        acos((multiply(other).sum() / (length * other.length)).coerceIn(-1f, 1f))

    /**
     * Transforms this as a point (w = 1) and divides the result by its w.
     */
    fun transformBy(matrix: Matrix4): Vector3 {
        // Setting w = 1 makes translations apply. Dividing by the result's w undoes the
        // perspective, and a w of 0 gives infinite or NaN components.
        val result = matrix.transform(Vector4(this, 1f))
        return (result / result.w).toVector3()
    }

    fun toVector2() = Vector2(x, y)
}
