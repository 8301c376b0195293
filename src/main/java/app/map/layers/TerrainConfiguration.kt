/*
 * Describes how one terrain layer is drawn: which terrain it is, its elevation offset, its draw
 * order, two alpha values and a mix color. It can be carried through a Parcel. writeToParcel and
 * the private Parcel constructor must keep the same field order, because the parcel stores no
 * field names. The CREATOR companion is what Android uses to rebuild instances.
 */
package app.map.layers

import android.os.Parcel
import android.os.Parcelable
import app.color.Color4

class TerrainConfiguration(
    val id: TerrainId,
    val elevationAboveDefaultTerrain: Double,
    val zIndex: Int,
    val alpha: Float,
    val layerAlpha: Float,
    val mixColor: Color4
) : Parcelable {
    /** {@inheritdoc} */
    override fun describeContents() = 0

    /** {@inheritdoc} */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TerrainConfiguration) return false
        if (id != other.id) return false
        // Floating fields are compared with compareTo rather than ==. That makes NaN equal to NaN
        // and 0.0 different from -0.0, which matches how hashCode treats these values.
        if (!elevationAboveDefaultTerrain.compareTo(other.elevationAboveDefaultTerrain)
                .equals(0)
        ) return false
        if (zIndex != other.zIndex) return false
        if (!alpha.compareTo(other.alpha).equals(0)) return false
        if (!layerAlpha.compareTo(other.layerAlpha).equals(0)) return false
        if (mixColor != other.mixColor) return false
        return true
    }

    /** {@inheritdoc} */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + elevationAboveDefaultTerrain.hashCode()
        result = 31 * result + zIndex.hashCode()
        result = 31 * result + alpha.hashCode()
        result = 31 * result + layerAlpha.hashCode()
        result = 31 * result + mixColor.hashCode()
        return result
    }

    /** {@inheritdoc} */
    override fun toString(): String = "TerrainConfiguration(id=$id, " +
        "elevationAboveDefaultTerrain=$elevationAboveDefaultTerrain, zIndex=$zIndex, " +
        "alpha=$alpha, layerAlpha=$layerAlpha, mixColor=$mixColor)"

    /** {@inheritdoc} */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // Writes the fields in exactly the order the private constructor reads them back;
        // reordering either side shifts every later value.
        writeParcelable(id, flags)
        writeDouble(elevationAboveDefaultTerrain)
        writeInt(zIndex)
        writeFloat(alpha)
        writeFloat(layerAlpha)
        writeParcelable(mixColor, flags)
    }

    /** Reads a configuration from [parcel] */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<TerrainId>(TerrainId::class.java.classLoader) as TerrainId,
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readParcelable<Color4>(Color4::class.java.classLoader) as Color4
    )


    /**
     * A companion object named CREATOR is exposed as a static CREATOR field, which is where
     * Android's Parcelable machinery looks for it.
     */
    companion object CREATOR : Parcelable.Creator<TerrainConfiguration> {
        override fun createFromParcel(parcel: Parcel): TerrainConfiguration {
            return TerrainConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<TerrainConfiguration?> {
            return arrayOfNulls(size)
        }
    }


}
