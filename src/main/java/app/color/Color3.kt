/*
 * Holds an RGB colour as three floats and lets it be parcelled: writeToParcel writes red, green
 * and blue in that order, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order. Equality compares each channel with Float.compareTo, so NaN equals NaN and 0.0
 * differs from -0.0, which matches Float.hashCode.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable

class Color3(
        val red: Float,
        val green: Float,
        val blue: Float
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Color3) {
            return false
        }
        if (red.compareTo(other.red) != 0) {
            return false
        }
        if (green.compareTo(other.green) != 0) {
            return false
        }
        if (blue.compareTo(other.blue) != 0) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = red.hashCode()
        result = 31 * result + green.hashCode()
        result = 31 * result + blue.hashCode()
        return result
    }

    override fun toString(): String {
        return "Color3(r=$red, g=$green, b=$blue)"
    }


    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeFloat(red)
        writeFloat(green)
        writeFloat(blue)
    }

    /**
     * The reads must follow the write order in writeToParcel, or channel values would be swapped.
     */
    constructor(parcel: Parcel) : this(
            red = parcel.readFloat(),
            green = parcel.readFloat(),
            blue = parcel.readFloat()
    )

    companion object CREATOR : Parcelable.Creator<Color3> {

        override fun createFromParcel(parcel: Parcel): Color3 = Color3(parcel)

        override fun newArray(size: Int): Array<Color3?> = arrayOfNulls(size)

    }

}
