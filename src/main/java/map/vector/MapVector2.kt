package map.vector

import android.os.Parcel
import android.os.Parcelable
import app.map.texture.LazyValue
import map.geometry.MapPoint
import kotlin.math.sqrt

class MapVector2(val x: Double, val y: Double) : Parcelable {
    /** The length of this vector, computed on first access */
    val length: Double by LazyValue(::computeLength)

    /** Computes the length of this vector */
    private fun computeLength(): Double {
        // x and y are val, so the cached length never goes stale. Example: (3, 4) gives 5.
        return sqrt(x * x + y * y)
    }

    /**inheritdoc */
    override fun describeContents(): Int {
        return 0
    }

    /**inheritdoc */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapVector2) return false
        // compareTo uses a total order, so NaN equals NaN and 0.0 differs from -0.0. This keeps
        // equals consistent with Double.hashCode.
        if (!x.compareTo(other.x).equals(0)) return false
        if (!y.compareTo(other.y).equals(0)) return false
        return true
    }

    /** Reads [mapPoint] as the vector from the map origin to it */
    constructor(mapPoint: MapPoint) : this(mapPoint.x, mapPoint.y)

    /** Divides the x and y components of this vector by the given scalar */
    fun divide(divisor: Double): MapVector2 {
        // A zero divisor does not throw. It gives infinite components, or NaN where the component
        // is also zero.
        return MapVector2(x / divisor, y / divisor)
    }

    /**inheritdoc */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    /** Computes the dot product of this vector with other. */
    fun dot(other: MapVector2): Double {
        return (x * other.x) + (y * other.y)
    }

    /** The squared length, the dot product of this vector with itself */
    fun normSquared(): Double = dot(this)

    /** The z of the 3-D cross product: positive when other turns counter-clockwise from this */
    fun cross(other: MapVector2): Double = x * other.y - y * other.x

    /**inheritdoc */
    override fun toString(): String {
        return "MapVector2(x=$x, y=$y)"
    }

    /** Returns a new point translated by this vector */
    fun translate(other: MapPoint): MapPoint {
        return MapPoint(x + other.x, y + other.y)
    }

    /** Adds this and other and returns the result as a new vector */
    operator fun plus(other: MapVector2): MapVector2 {
        return MapVector2(x + other.x, y + other.y)
    }

    operator fun minus(other: MapVector2): MapVector2 = MapVector2(x - other.x, y - other.y)

    operator fun times(factor: Double): MapVector2 = scale(factor)

    operator fun div(divisor: Double): MapVector2 = divide(divisor)

    /**inheritdoc */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in the Parcel constructor: x first, then y.
        parcel.writeDouble(x)
        parcel.writeDouble(y)
    }

    /** Returns a new vector with each component scaled by the provided value */
    fun scale(factor: Double): MapVector2 {
        return MapVector2(x * factor, y * factor)
    }

    /**
     * Parcelable looks up a static field named CREATOR. Naming the companion CREATOR exposes it
     * under that name.
     */
    companion object CREATOR : Parcelable.Creator<MapVector2> {
        override fun createFromParcel(parcel: Parcel): MapVector2 {
            return MapVector2(parcel)
        }

        override fun newArray(size: Int): Array<MapVector2?> {
            return arrayOfNulls(size)
        }

        /** The largest x and the largest y among [vectors] */
        fun max(vararg vectors: MapVector2) = MapVector2(vectors.maxOf { it.x }, vectors.maxOf { it.y })

        /** The smallest x and the smallest y among [vectors] */
        fun min(vararg vectors: MapVector2) = MapVector2(vectors.minOf { it.x }, vectors.minOf { it.y })
    }

    /** Reads a vector from [parcel] */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble()
    )
}
