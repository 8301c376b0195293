/*
 * Identifies a terrain layer as either an auxiliary terrain named by a string or the single
 * no-terrain object. Because the interface is sealed, every TerrainId is one of these two, so a
 * when over them needs no else branch. Each variant has its own CREATOR. writeParcelable records
 * the concrete class, so the matching CREATOR is found when the id is read back.
 */
package app.map.layers

import android.os.Parcel
import android.os.Parcelable

sealed interface TerrainId : Parcelable {
    class AuxiliaryTerrainId(val id: String) : TerrainId {
        /**
         * @inheritdoc
         */
        override fun describeContents() = 0

        /**
         * @inheritdoc
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AuxiliaryTerrainId) return false

            // Equality depends only on the string id, and hashCode uses the same string.
            if (id != other.id) return false

            return true
        }

        /**
         * @inheritdoc
         */
        override fun hashCode(): Int = id.hashCode()


        /**
         * @inheritdoc
         */
        override fun toString(): String = "Auxiliary(id=$id)"

        /**
         * @inheritdoc
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only the id string is written. The private constructor reads it back and throws
            // through !! if it comes back null.
            parcel.writeString(id)
        }


        /**
         * Reads the id from [parcel].
         */
        private constructor(parcel: Parcel) : this(parcel.readString()!!)


        companion object CREATOR : Parcelable.Creator<AuxiliaryTerrainId> {
            override fun createFromParcel(parcel: Parcel): AuxiliaryTerrainId {
                return AuxiliaryTerrainId(parcel)
            }

            override fun newArray(size: Int): Array<AuxiliaryTerrainId?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * As an object it has exactly one instance, so the default reference equality is enough.
     */
    object NoTerrainId : TerrainId {
        /**
         * @inheritdoc
         */
        override fun describeContents() = 0

        /**
         * @inheritdoc
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {}


        /** Always yields the single [NoTerrainId] instance */
        @JvmField
        val CREATOR: Parcelable.Creator<NoTerrainId> = object : Parcelable.Creator<NoTerrainId> {
            // Returns the singleton rather than a new object, so it stays the one instance after a
            // round trip through a Parcel.
            override fun createFromParcel(parcel: Parcel) = NoTerrainId

            override fun newArray(size: Int) = arrayOfNulls<NoTerrainId>(size)


        }
    }
}
