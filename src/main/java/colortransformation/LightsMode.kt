/*
 * Defines the ways a lights intensity is derived from the colour transformation phase, as a
 * parcelable sealed class. PhaseRangeMode combines a TimeoutLiveData with the phase stream and
 * outputs 1 when the phase lies in its range and 0 otherwise. FixedMode ignores the phase and
 * supplies one constant value. Each subclass parcels its fields and rebuilds them in the same
 * order through its CREATOR.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable
import android.util.Range
import app.livedata.LiveData
import app.livedata.TimeoutLiveData
import app.livedata.ValueLiveData
import app.livedata.map
import app.livedata.zip
import java.util.concurrent.TimeUnit

sealed class LightsMode : Parcelable {

    abstract fun transform(colorTransformationPhaseLiveData: LiveData<Float?>): LiveData<Float?>

    /**
     * interval and timeUnit together set the timer period; the defaults give 30 seconds.
     */
    class PhaseRangeMode(
            val phaseRange: Range<Float>,
            val interval: Long = 30,
            val timeUnit: TimeUnit = TimeUnit.SECONDS
    ) : LightsMode() {

        // Full intensity while the phase lies within phaseRange, re-evaluated every interval
        override fun transform(colorTransformationPhaseLiveData: LiveData<Float?>): LiveData<Float?> = TimeoutLiveData(
                timeout = interval,
                timeUnit = timeUnit,
                source = { Unit }
        )
                .zip(colorTransformationPhaseLiveData)
                .map {
                    // A null phase yields 0. For example, with the range [0.2, 0.8], a phase of
                    // 0.5 gives 1 and a phase of 0.9 gives 0. Range.contains is inclusive at both
                    // ends, so 0.8 also gives 1.
                    if (it.second != null && phaseRange.contains(it.second)) 1f
                    else 0f
                }

        override fun describeContents(): Int = 0

        // The range is written as lower then upper, and the time unit as its enum ordinal.
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeFloat(phaseRange.lower)
            writeFloat(phaseRange.upper)
            writeLong(interval)
            writeInt(timeUnit.ordinal)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is PhaseRangeMode) {
                return false
            }
            if (phaseRange != other.phaseRange) {
                return false
            }
            if (interval != other.interval) {
                return false
            }
            if (timeUnit != other.timeUnit) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            var result = phaseRange.hashCode()
            result = 31 * result + interval.hashCode()
            result = 31 * result + timeUnit.hashCode()
            return result
        }

        override fun toString(): String {
            return "ColorTransformationPhaseRange(phaseRange=$phaseRange, interval=$interval, timeUnit=$timeUnit)"
        }

        // Kotlin evaluates arguments left to right, so the two floats are read as lower then
        // upper, matching writeToParcel. The ordinal indexes TimeUnit.values() to recover the same
        // unit. The Range constructor throws if lower exceeds upper.
        constructor(parcel: Parcel) : this(
                phaseRange = Range(parcel.readFloat(), parcel.readFloat()),
                interval = parcel.readLong(),
                timeUnit = TimeUnit.values()[parcel.readInt()]
        )

        companion object CREATOR : Parcelable.Creator<PhaseRangeMode> {

            override fun createFromParcel(parcel: Parcel): PhaseRangeMode = PhaseRangeMode(parcel)

            override fun newArray(size: Int): Array<PhaseRangeMode?> = arrayOfNulls(size)

        }
    }

    class FixedMode(
            val intensity: Float
    ) : LightsMode() {

        /**
         * Emits the constant intensity; the phase stream is never observed.
         */
        override fun transform(colorTransformationPhaseLiveData: LiveData<Float?>): LiveData<Float?> = ValueLiveData(intensity)

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeFloat(intensity)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is FixedMode) {
                return false
            }
            // compareTo makes NaN equal to itself, which is consistent with Float.hashCode.
            if (intensity.compareTo(other.intensity) != 0) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return intensity.hashCode()
        }

        override fun toString(): String {
            return "Fixed(intensity=$intensity)"
        }

        constructor(parcel: Parcel) : this(
                intensity = parcel.readFloat()
        )

        companion object CREATOR : Parcelable.Creator<FixedMode> {

            override fun createFromParcel(parcel: Parcel): FixedMode = FixedMode(parcel)

            override fun newArray(size: Int): Array<FixedMode?> = arrayOfNulls(size)

        }
    }

}
