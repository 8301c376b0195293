/*
 * Holds the set of focused buildings as a Parcelable, writing it as a typed list and reading it
 * back into a set.
 */
package app.map.building

import android.os.Parcel
import android.os.Parcelable
import app.map.Building

data class BuildingState(val focusedBuildings: Set<Building>) : Parcelable {

    /**
     * Reads with Building.CREATOR in the order writeToParcel wrote the list, and duplicate
     * buildings in the parcel collapse in toSet.
     */
    private constructor(parcel: Parcel) : this(
        mutableListOf<Building>().also { list ->
            parcel.readTypedList(list, Building.CREATOR)
        }.toSet()
    )

    // Parcelable

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(focusedBuildings.toList())
    }

    companion object CREATOR : Parcelable.Creator<BuildingState> {
        override fun createFromParcel(parcel: Parcel): BuildingState {
            return BuildingState(parcel)
        }

        override fun newArray(size: Int): Array<BuildingState?> {
            return arrayOfNulls(size)
        }
    }

}
