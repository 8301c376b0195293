/*
 * Defines a parcelable supplier of Calendar instances. Each time the System implementation is
 * invoked, it returns a fresh Calendar for the current moment in its stored time zone. Only the
 * zone ID goes into the parcel, and the Parcel constructor rebuilds the zone from it. Two
 * instances are equal when their zones are equal.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar
import java.util.TimeZone

interface CalendarSource : () -> Calendar, Parcelable {

    class System(
            val timeZone: TimeZone = TimeZone.getDefault()
    ) : CalendarSource {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is System) {
                return false
            }
            if (timeZone != other.timeZone) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return timeZone.hashCode()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeString(timeZone.id)
        }

        override fun invoke(): Calendar = Calendar.getInstance(timeZone)

        override fun toString(): String {
            return "System(timeZone=$timeZone)"
        }

        /**
         * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
         */
        constructor(parcel: Parcel) : this(
                timeZone = TimeZone.getTimeZone(parcel.readString())
        )

        companion object CREATOR : Parcelable.Creator<CalendarSource.System> {

            override fun createFromParcel(parcel: Parcel): System = System(parcel)

            override fun newArray(size: Int): Array<System?> = arrayOfNulls(size)

        }

    }

}
