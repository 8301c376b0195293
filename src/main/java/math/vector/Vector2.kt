/*
 * A float 2D vector with component-wise arithmetic. transformBy lifts it to a 3D point, applies a
 * 4×4 matrix with division by w, and drops z.
 */
package math.vector

import math.Matrix4
import kotlin.math.sqrt

data class Vector2(val x: Float, val y: Float) {

    operator fun plus(other: Vector2) = Vector2(x + other.x, y + other.y)

    operator fun minus(other: Vector2) = Vector2(x - other.x, y - other.y)

    /**
     * Component-wise, so (2, 3) times (1, -1) gives (2, -3).
     */
    operator fun times(other: Vector2) = Vector2(x * other.x, y * other.y)

    operator fun times(factor: Float) = Vector2(x * factor, y * factor)

    /**
     * Dividing by zero gives infinite or NaN components, as float division does.
     */
    operator fun div(divisor: Float) = Vector2(x / divisor, y / divisor)

    val length: Float
        get() = sqrt(x * x + y * y)

    /**
     * Treats this as the point (x, y, 0) and divides by w after the transform.
     */
    fun transformBy(matrix: Matrix4): Vector2 = Vector3(this, 0f).transformBy(matrix).toVector2()
}
