/*
 * Wraps sixteen floats and passes every operation to android.opengl.Matrix. Each result is written
 * into a new array, so the operations never write to this matrix's own array.
 */
package math

import android.opengl.Matrix
import math.vector.Vector3
import math.vector.Vector4

/**
 * A 4×4 matrix in column-major order, as OpenGL takes it.
 */
class Matrix4(val data: FloatArray) {

    /**
     * this × other, so other applies first to a vector.
     */
    fun multiply(other: Matrix4) = Matrix4(FloatArray(16).also { Matrix.multiplyMM(it, 0, data, 0, other.data, 0) })

    fun invert() = Matrix4(FloatArray(16).also { Matrix.invertM(it, 0, data, 0) })

    fun transform(vector: Vector4): Vector4 {
        val result = FloatArray(4)
        Matrix.multiplyMV(result, 0, data, 0, floatArrayOf(vector.x, vector.y, vector.z, vector.w), 0)
        return Vector4(result[0], result[1], result[2], result[3])
    }

    companion object {
        private fun identity() = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        /**
         * The translation is applied to an identity matrix, which gives a pure translation matrix.
         */
        fun translate(offset: Vector3) = Matrix4(identity().also { Matrix.translateM(it, 0, offset.x, offset.y, offset.z) })

        /**
         * setRotateM takes degrees, hence the conversion from radians. It writes a full rotation
         * matrix directly, so no identity matrix is needed first.
         */
        fun rotate(axis: Vector3, radians: Float) = Matrix4(
            FloatArray(16).also { Matrix.setRotateM(it, 0, Math.toDegrees(radians.toDouble()).toFloat(), axis.x, axis.y, axis.z) }
        )

        fun uniformScale(scale: Float) = Matrix4(identity().also { Matrix.scaleM(it, 0, scale, scale, scale) })
    }
}
