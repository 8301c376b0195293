/*
 * Bundles the saved camera, terrain, building and effects states into one Parcelable. Each nested
 * state is written in a fixed order and read back in the same order, and the states restore their
 * own owners.
 */
package app.map.state

import android.os.Parcel
import android.os.Parcelable
import app.map.building.BuildingState
import app.map.layers.TerrainState
import colortransformation.EffectsManagerState

data class MapViewState(
    val cameraPositionState: CameraPositionState,
    val terrainState: TerrainState,
    val buildingState: BuildingState,
    val effectsManagerState: EffectsManagerState,
) : Parcelable {

    /**
     * Each nested state is read with its own class's loader. A missing state fails with a
     * NullPointerException from !! instead of producing a partial MapViewState.
     */
    private constructor(parcel: Parcel) : this(
        cameraPositionState = parcel.readParcelable<CameraPositionState>(CameraPositionState::class.java.classLoader)!!,
        terrainState = parcel.readParcelable<TerrainState>(TerrainState::class.java.classLoader)!!,
        buildingState = parcel.readParcelable<BuildingState>(BuildingState::class.java.classLoader)!!,
        effectsManagerState = parcel.readParcelable<EffectsManagerState>(EffectsManagerState::class.java.classLoader)!!,
    )

    // Parcelable

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in the parcel constructor. Adding a state
        // means adding it at the same position in both places.
        parcel.writeParcelable(cameraPositionState, flags)
        parcel.writeParcelable(terrainState, flags)
        parcel.writeParcelable(buildingState, flags)
        parcel.writeParcelable(effectsManagerState, flags)
    }

    companion object CREATOR : Parcelable.Creator<MapViewState> {
        override fun createFromParcel(parcel: Parcel): MapViewState {
            return MapViewState(parcel)
        }

        override fun newArray(size: Int): Array<MapViewState?> {
            return arrayOfNulls(size)
        }
    }

}
