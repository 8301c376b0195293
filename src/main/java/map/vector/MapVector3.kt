package map.vector

import android.os.Parcel
import android.os.Parcelable
import app.map.texture.LazyValue
import math.Matrix4Double
import kotlin.math.sqrt

class MapVector3(val x: Double, val y: Double, val z: Double) : Parcelable {
    /** The length of this vector, computed on first access */
    internal val length: Double by LazyValue(::computeLength)

    /** Computes the length of this vector */
    private fun computeLength(): Double = sqrt(x * x + y * y + z * z)

    /**inheritdoc */
    override fun describeContents() = 0

    /**inheritdoc */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapVector3) return false
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode.
        if (!x.compareTo(other.x).equals(0)) return false
        if (!y.compareTo(other.y).equals(0)) return false
        if (!z.compareTo(other.z).equals(0)) return false
        return true
    }

    /**inheritdoc */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()
        return result
    }

    /** Returns the x component */
    fun getXComponent(): Double = x

    /** Returns the y component */
    fun getYComponent(): Double = y

    /** Returns the z component */
    fun getZComponent(): Double = z

    /** Converts this to [MapVector2] by dropping the z component */
    fun toMapVector2() = MapVector2(x, y)

    /**inheritdoc */
    override fun toString(): String = "MapVector3(x=$x, y=$y, z=$z)"

    /**inheritdoc */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the Parcel constructor's reads: x, y, z.
        parcel.writeDouble(x)
        parcel.writeDouble(y)
        parcel.writeDouble(z)
    }

    companion object CREATOR : Parcelable.Creator<MapVector3> {
        override fun createFromParcel(parcel: Parcel): MapVector3 {
            return MapVector3(parcel)
        }

        override fun newArray(size: Int): Array<MapVector3?> {
            return arrayOfNulls(size)
        }
    }

    /** Reads a vector from [parcel] */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    /** Transforms this vector by a transformation matrix */
    fun transform(matrix: Matrix4Double): MapVector3 {
        // A w of 1.0 makes the matrix's translation apply, treating this as a point.
        val result = matrix.transform(MapVector4(this, 1.0))
        // The divide by w undoes any projective scaling. Example: (4, 6, 8, 2) becomes (2, 3, 4).
        // A zero w gives infinite or NaN components.
        return result.divide(result.w).toMapVector3()
    }

    /** Returns a new vector with negated x, y, and z components */
    fun negate(): MapVector3 {
        // Zero components stay 0.0 rather than becoming -0.0. equals compares with compareTo, so a
        // -0.0 would make the negation of a zero vector unequal to the zero vector.
        return MapVector3(
            if (x == 0.0) 0.0 else -x,
            if (y == 0.0) 0.0 else -y,
            if (z == 0.0) 0.0 else -z
        )
    }

    /** Creates a vector from [mapVector2] with [z] as the z component */
    constructor(mapVector2: MapVector2, z: Double) : this(
        mapVector2.x, mapVector2
            .y, z
    )
}
