/*
 * Double-precision column-major matrices for map-space maths. The factories build scale,
 * translation and axis-rotation matrices, and transform multiplies a four-component vector by the
 * matrix.
 */
package math

import map.vector.MapVector3
import map.vector.MapVector4
import kotlin.math.cos
import kotlin.math.sin

/**
 * A 4×4 matrix of doubles in column-major order.
 */
class Matrix4Double(private val data: DoubleArray) {

    /**
     * Entry (row r, column c) is data[c·4 + r], so the translation sits at data[12..14]. For
     * example, translate(1, 2, 3) applied to (0, 0, 0, 1) gives (1, 2, 3, 1).
     */
    fun transform(vector: MapVector4) = MapVector4(
        data[0] * vector.x + data[4] * vector.y + data[8] * vector.z + data[12] * vector.w,
        data[1] * vector.x + data[5] * vector.y + data[9] * vector.z + data[13] * vector.w,
        data[2] * vector.x + data[6] * vector.y + data[10] * vector.z + data[14] * vector.w,
        data[3] * vector.x + data[7] * vector.y + data[11] * vector.z + data[15] * vector.w
    )

    companion object {
        // w stays at 1, so points scale about the origin and remain homogeneous.
        fun uniformScale(scale: Double) = Matrix4Double(
            doubleArrayOf(scale, 0.0, 0.0, 0.0, 0.0, scale, 0.0, 0.0, 0.0, 0.0, scale, 0.0, 0.0, 0.0, 0.0, 1.0)
        )

        fun translate(offset: MapVector3) = Matrix4Double(
            doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, offset.x, offset.y, offset.z, 1.0)
        )

        /**
         * Counter-clockwise by radians about axis, seen from the axis' tip.
         */
        fun rotate(axis: MapVector3, radians: Double): Matrix4Double {
            // The axis is normalised first; an axis of zero length gives NaN entries.
            val x = axis.x / axis.length
            val y = axis.y / axis.length
            val z = axis.z / axis.length
            val c = cos(radians)
            val s = sin(radians)
            val t = 1 - c
            // The entries are laid out column by column. For example, axis z at 90° (c = 0, s = 1,
            // t = 1) gives a first column of (0, 1, 0), taking x to y, which is counter-clockwise
            // seen from +z.
            return Matrix4Double(
                doubleArrayOf(
                    t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0.0,
                    t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0.0,
                    t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0.0,
                    0.0, 0.0, 0.0, 1.0
                )
            )
        }
    }
}
