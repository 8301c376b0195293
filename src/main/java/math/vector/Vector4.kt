/*
 * A homogeneous float vector, as Matrix4.transform returns it. Its division scales all four
 * components, so dividing by w leaves w at 1.
 */
package math.vector

data class Vector4(val x: Float, val y: Float, val z: Float, val w: Float) {

    constructor(xyz: Vector3, w: Float) : this(xyz.x, xyz.y, xyz.z, w)

    operator fun minus(other: Vector4) = Vector4(x - other.x, y - other.y, z - other.z, w - other.w)

    operator fun div(divisor: Float) = Vector4(x / divisor, y / divisor, z / divisor, w / divisor)

    fun toVector3() = Vector3(x, y, z)
}
