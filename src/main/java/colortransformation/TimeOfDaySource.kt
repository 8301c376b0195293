/*
 * Defines a parcelable supplier of the current time of day as a fractional hour. The System
 * implementation asks its CalendarSource for a calendar and adds the hour, the minute divided by
 * 60 and the second divided by 3600; for example, 14:30:36 gives 14 + 0.5 + 0.01 = 14.51. The
 * calendar source is parcelled as a nested Parcelable, so its time zone survives the round trip.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

interface TimeOfDaySource : () -> Float, Parcelable {

    class System(
            val calendarSource: CalendarSource = CalendarSource.System()
    ) : TimeOfDaySource {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is System) {
                return false
            }
            if (calendarSource != other.calendarSource) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return calendarSource.hashCode()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeParcelable(calendarSource, flags)
        }

        override fun toString(): String {
            return "System(calendarSource=$calendarSource)"
        }

        // Time of day as a fractional hour
        override fun invoke(): Float = calendarSource().let { calendar ->
            calendar.run {
                get(Calendar.HOUR_OF_DAY) + get(Calendar.MINUTE) / 60f + get(Calendar.SECOND) / 3600f
            }
        }

        /**
         * The readParcelable result is cast to CalendarSource, so the parcel must hold the
         * CalendarSource written by writeToParcel.
         */
        constructor(parcel: Parcel) : this(
                calendarSource = parcel.readParcelable<Parcelable>(CalendarSource::class.java.classLoader) as CalendarSource
        )

        companion object CREATOR : Parcelable.Creator<System> {

            override fun createFromParcel(parcel: Parcel): System = System(parcel)

            override fun newArray(size: Int): Array<System?> = arrayOfNulls(size)

        }

    }

}
