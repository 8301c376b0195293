/*
 * Wraps a TerrainConfigurations value as a parcelable state, taking its equality and hash directly
 * from the wrapped value. TerrainProvider.state builds one from its current source.
 */
package app.map.layers

import android.os.Parcel
import android.os.Parcelable

class TerrainState(val terrainConfigurations: TerrainConfigurations) : Parcelable {
    /** {@inheritdoc} */
    override fun describeContents() = 0

    /** {@inheritdoc} */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TerrainState) return false
        if (terrainConfigurations != other.terrainConfigurations) return false
        return true
    }

    /** {@inheritdoc} */
    override fun hashCode(): Int = terrainConfigurations.hashCode()


    /** {@inheritdoc} */
    override fun toString(): String = "TerrainState(" +
        "terrainConfigurations=$terrainConfigurations)"

    /** {@inheritdoc} */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable stores the class name before the data. The constructor uses that name
        // with the class loader to find TerrainConfigurations.CREATOR.
        parcel.writeParcelable(terrainConfigurations, flags)
    }

    /** Reads the state from [parcel] */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<TerrainConfigurations>(TerrainConfigurations::class.java.classLoader) as TerrainConfigurations
    )


    companion object CREATOR : Parcelable.Creator<TerrainState> {
        override fun createFromParcel(parcel: Parcel): TerrainState {
            return TerrainState(parcel)
        }

        override fun newArray(size: Int): Array<TerrainState?> {
            return arrayOfNulls(size)
        }
    }
}
