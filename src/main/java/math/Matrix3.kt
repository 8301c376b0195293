/*
 * Wraps a float array, and two matrices are equal and hash alike by their entries, not by array
 * identity.
 */
package math

/**
 * A 3×3 matrix in column-major order, as glUniformMatrix3fv takes it.
 */
class Matrix3(val data: FloatArray) {

    override fun equals(other: Any?): Boolean = other is Matrix3 && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()
}
