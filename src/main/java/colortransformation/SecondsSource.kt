/*
 * Defines a parcelable supplier of the current time in seconds. SystemSeconds is a singleton that
 * writes nothing to the parcel, and its CREATOR returns that same instance.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit

interface SecondsSource : () -> Double, Parcelable {

    object SystemSeconds : SecondsSource {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {}

        // Whole seconds since the epoch
        override fun invoke(): Double = System.currentTimeMillis().let { TimeUnit.MILLISECONDS.toSeconds(it).toDouble() }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SystemSeconds> {

            override fun createFromParcel(parcel: Parcel): SystemSeconds = SystemSeconds

            override fun newArray(size: Int): Array<SecondsSource.SystemSeconds?> = arrayOfNulls(size)

        }

    }

}
