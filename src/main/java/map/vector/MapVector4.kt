package map.vector

import android.os.Parcel
import android.os.Parcelable

class MapVector4(val x: Double, val y: Double, val z: Double, val w: Double) :
    Parcelable {
    /** Returns all the components of this vector divided by [divisor] */
    fun divide(divisor: Double): MapVector4 = MapVector4(x / divisor, y / divisor, z / divisor, w / divisor)

    /**inheritdoc */
    override fun describeContents() = 0

    /**inheritdoc */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapVector4) return false
        // compareTo gives a total order: NaN equals NaN, and 0.0 differs from -0.0. This stays
        // consistent with hashCode.
        if (!x.compareTo(other.x).equals(0)) return false
        if (!y.compareTo(other.y).equals(0)) return false
        if (!z.compareTo(other.z).equals(0)) return false
        if (!w.compareTo(other.w).equals(0)) return false
        return true
    }

    /**inheritdoc */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()
        result = 31 * result + w.hashCode()
        return result
    }

    /**Converts this vector to a [MapVector3] dropping the w component */
    fun toMapVector3() = MapVector3(x, y, z)

    /**inheritdoc */
    override fun toString(): String = "MapVector4(x=$x, y=$y, z=$z, w=$w)"

    /**inheritdoc */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the Parcel constructor's reads: x, y, z, w.
        parcel.writeDouble(x)
        parcel.writeDouble(y)
        parcel.writeDouble(z)
        parcel.writeDouble(w)
    }

    /**
     * The companion is named CREATOR so Parcelable can find it as a static field.
     */
    companion object CREATOR : Parcelable.Creator<MapVector4> {
        override fun createFromParcel(parcel: Parcel): MapVector4 {
            return MapVector4(parcel)
        }

        override fun newArray(size: Int): Array<MapVector4?> {
            return arrayOfNulls(size)
        }
    }

    /** Reads a vector from [parcel] */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    /** Creates a vector from [mapVector3] with [w] as the w component */
    constructor(mapVector3: MapVector3, w: Double) : this(
        mapVector3.getXComponent(), mapVector3.getYComponent(),
        mapVector3.getZComponent(), w
    )
}
