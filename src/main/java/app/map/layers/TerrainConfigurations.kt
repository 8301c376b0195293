/*
 * Holds a master elevation together with an ordered list of per-layer terrain configurations, with
 * value equality and Parcel round-tripping. The list is written with writeTypedList and read back
 * with createTypedArrayList using TerrainConfiguration.CREATOR. Each element therefore goes
 * through that class's own writeToParcel and Parcel constructor.
 */
package app.map.layers

import android.os.Parcel
import android.os.Parcelable

class TerrainConfigurations(
    val masterElevation: Double,
    val terrainConfigurations: List<TerrainConfiguration>
) : Parcelable {
    /** {@inheritdoc} */
    override fun describeContents() = 0

    /** {@inheritdoc} */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TerrainConfigurations) return false
        if (!masterElevation.compareTo(other.masterElevation).equals(0)) return false
        // List equality is element by element and depends on order, so the same layers in a
        // different order are not equal.
        if (terrainConfigurations != other.terrainConfigurations) return false
        return true
    }

    /** {@inheritdoc} */
    override fun hashCode(): Int {
        var result = masterElevation.hashCode()
        result = 31 * result + terrainConfigurations.hashCode()
        return result
    }

    /** {@inheritdoc} */
    override fun toString(): String = "TerrainConfigurations(" +
        "masterElevation=$masterElevation, terrainConfigurations=$terrainConfigurations)"

    /** {@inheritdoc} */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(masterElevation)
        parcel.writeTypedList(terrainConfigurations)
    }

    /** Reads the configurations from [parcel] */
    private constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.createTypedArrayList(TerrainConfiguration.CREATOR)!!.toList()
    )


    companion object CREATOR : Parcelable.Creator<TerrainConfigurations> {
        override fun createFromParcel(parcel: Parcel): TerrainConfigurations {
            return TerrainConfigurations(parcel)
        }

        override fun newArray(size: Int): Array<TerrainConfigurations?> {
            return arrayOfNulls(size)
        }
    }


}
