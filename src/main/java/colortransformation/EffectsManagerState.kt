/*
 * Snapshot of the two effect overrides held by EffectsManager. It is parcelable so it can be saved
 * with view state and later handed back to restore them. Either field may be null, meaning no
 * override. Equality and hashCode compare both fields, with null counting as equal to null.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable

class EffectsManagerState(
        val colorTransformationModeOverride: ColorTransformationMode?,
        val lightsModeOverride: LightsMode?
) : Parcelable {


    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EffectsManagerState) {
            return false
        }
        if (colorTransformationModeOverride != other.colorTransformationModeOverride) {
            return false
        }
        if (lightsModeOverride != other.lightsModeOverride) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = colorTransformationModeOverride?.hashCode() ?: 0
        result = 31 * result + (lightsModeOverride?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "EffectsManagerState(colorTransformationModeOverride=$colorTransformationModeOverride, lightsModeOverride=$lightsModeOverride)"
    }

    override fun describeContents(): Int = 0

    /**
     * writeParcelable records the concrete class name, so the reader can recreate the right
     * subtype, and it writes a null marker when an override is absent.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeParcelable(colorTransformationModeOverride, flags)
        writeParcelable(lightsModeOverride, flags)
    }

    /**
     * Reads in the same order as writeToParcel; the class loaders let the concrete subtypes be
     * found.
     */
    constructor(parcel: Parcel) : this(
            colorTransformationModeOverride = parcel.readParcelable(ColorTransformationMode::class.java.classLoader),
            lightsModeOverride = parcel.readParcelable(LightsMode::class.java.classLoader)
    )

    companion object CREATOR : Parcelable.Creator<EffectsManagerState> {

        override fun createFromParcel(parcel: Parcel): EffectsManagerState = EffectsManagerState(parcel)

        override fun newArray(size: Int): Array<EffectsManagerState?> = arrayOfNulls(size)

    }

}
