/*
 * Holds an RGBA colour as four floats and parcels it as red, green, blue, alpha in that order. It
 * can be built directly, from a packed Android colour int, or from a Color3 plus an alpha. It
 * exposes the same values as a float array and its RGB part as a Color3. Channel equality uses
 * Float.compareTo, as in Color3.
 */
package app.color

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import app.map.texture.LazyValue

class Color4(
        val red: Float,
        val green: Float,
        val blue: Float,
        val alpha: Float
) : Parcelable {

    /**
     * The array order is red, green, blue, alpha, the same order used for parcelling.
     */
    val asFloatArray by LazyValue { floatArrayOf(red, green, blue, alpha) }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Color4) {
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
        if (alpha.compareTo(other.alpha) != 0) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = red.hashCode()
        result = 31 * result + green.hashCode()
        result = 31 * result + blue.hashCode()
        result = 31 * result + alpha.hashCode()
        return result
    }

    override fun toString(): String {
        return "Color4(r=$red, g=$green, b=$blue, a=$alpha)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeFloat(red)
        writeFloat(green)
        writeFloat(blue)
        writeFloat(alpha)
    }

    constructor(parcel: Parcel) : this(
            red = parcel.readFloat(),
            green = parcel.readFloat(),
            blue = parcel.readFloat(),
            alpha = parcel.readFloat()
    )

    /**
     * Computed at construction from the three colour channels, so alpha is dropped.
     */
    val rgb = Color3(
            red = red,
            green = green,
            blue = blue
    )

    /**
     * Each 0–255 channel of the packed ARGB int is scaled to 0..1; for example, 0x80FF0000 gives
     * red 1.0, green 0, blue 0 and alpha 128/255 ≈ 0.502.
     */
    constructor(color: Int) : this(
            red = Color.red(color) / 255f,
            green = Color.green(color) / 255f,
            blue = Color.blue(color) / 255f,
            alpha = Color.alpha(color) / 255f
    )

    constructor(rgb: Color3, alpha: Float) : this(
            red = rgb.red,
            green = rgb.green,
            blue = rgb.blue,
            alpha = alpha
    )

    companion object CREATOR : Parcelable.Creator<Color4> {

        override fun createFromParcel(parcel: Parcel): Color4 = Color4(parcel)

        override fun newArray(size: Int): Array<Color4?> = arrayOfNulls(size)

    }
}
