/*
 * Saves a camera's position, rotation, tilt and span factor as a Parcelable so the camera can be
 * stored and rebuilt.
 */
package app.map.state

import android.os.Parcel
import android.os.Parcelable
import map.geometry.MapPoint

data class CameraPositionState(
    val position: MapPoint,
    val rotation: Double,
    val tilt: Double,
    val spanFactor: Double
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them, and a null position throws here
     * through !!.
     */
    private constructor(parcel: Parcel) : this(
        position = parcel.readParcelable(MapPoint::class.java.classLoader)!!,
        rotation = parcel.readDouble(),
        tilt = parcel.readDouble(),
        spanFactor = parcel.readDouble()
    )

    // Parcelable

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order position, rotation, tilt, spanFactor must stay in step with the parcel
        // constructor. Otherwise, for example, tilt would be read back as rotation.
        parcel.writeParcelable(position, flags)
        parcel.writeDouble(rotation)
        parcel.writeDouble(tilt)
        parcel.writeDouble(spanFactor)
    }

    companion object CREATOR : Parcelable.Creator<CameraPositionState> {
        override fun createFromParcel(parcel: Parcel): CameraPositionState {
            return CameraPositionState(parcel)
        }

        override fun newArray(size: Int): Array<CameraPositionState?> {
            return arrayOfNulls(size)
        }
    }

}
