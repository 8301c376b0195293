/*
 * Decides whether a map frame context qualifies, either unconditionally or when its map span fits
 * the circle's diameter, and lets each condition travel in a Parcel. Circle writes its single
 * double and reads it back the same way, while Always writes nothing and its creator returns the
 * one shared object.
 */
package app.map

import android.os.Parcel
import android.os.Parcelable
import app.map.frame.MapViewFrameContext

sealed class FrameCondition : Parcelable {
    data class Circle(val diameter: Double) : FrameCondition() {
        override fun matches(mapViewFrameContext: MapViewFrameContext): Boolean {
            // Inclusive bound: a span of 100.0 against a diameter of 100.0 still matches.
            return mapViewFrameContext.mapSpan <= diameter
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(diameter)
        }

        companion object CREATOR : Parcelable.Creator<Circle> {
            override fun createFromParcel(source: Parcel) = Circle(source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<Circle>(size)
        }
    }

    object Always : FrameCondition() {
        override fun matches(mapViewFrameContext: MapViewFrameContext) = true

        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        @JvmField
        val CREATOR: Parcelable.Creator<Always> = object : Parcelable.Creator<Always> {
            override fun createFromParcel(parcel: Parcel) = Always
            override fun newArray(size: Int) = arrayOfNulls<Always>(size)
        }
    }

    abstract fun matches(mapViewFrameContext: MapViewFrameContext): Boolean
}
