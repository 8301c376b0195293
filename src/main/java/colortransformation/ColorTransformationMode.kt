/*
 * Describes how the map's colour transformation phase changes over time. transform turns a stream
 * of map view contexts into a stream of phases. Fixed gives one constant value, while Animated and
 * TimeOfDay tick with TimeoutLiveData zipped with the context stream and recompute the phase from
 * their clock source on each emission. Each subclass writes its fields in a set order and reads
 * them back in that order through its CREATOR.
 */
package colortransformation

import android.os.Parcel
import android.os.Parcelable
import app.camera.MapViewContext
import app.livedata.LiveData
import app.livedata.TimeoutLiveData
import app.livedata.ValueLiveData
import app.livedata.map
import app.livedata.zip
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Gives the colour transformation phase: how far the terrain palette tints the map, 0 leaving it
 * as drawn. The phase is read again on every map view context and every interval.
 */
sealed class ColorTransformationMode : Parcelable {

    abstract fun transform(mapViewContextLiveData: LiveData<MapViewContext?>): LiveData<Float>

    /**
     * The interval is in seconds. map ignores the zipped tick and context and calls phase() on
     * each emission, so the value itself comes only from the clock source.
     */
    protected fun everyInterval(
            mapViewContextLiveData: LiveData<MapViewContext?>,
            interval: Long,
            phase: () -> Float
    ): LiveData<Float> = TimeoutLiveData(
            timeout = interval,
            timeUnit = TimeUnit.SECONDS,
            source = { Unit }
    )
            .zip(mapViewContextLiveData)
            .map { phase() }

    override fun describeContents(): Int = 0

    /**
     * One phase, whatever the time.
     */
    data class Fixed(val phase: Float) : ColorTransformationMode() {

        /**
         * The phase never changes, so no ticking source is needed.
         */
        override fun transform(mapViewContextLiveData: LiveData<MapViewContext?>): LiveData<Float> = ValueLiveData(phase)

        /**
         * Only the phase is written, and CREATOR reads that single float back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFloat(phase)

        companion object CREATOR : Parcelable.Creator<Fixed> {

            override fun createFromParcel(parcel: Parcel): Fixed = Fixed(parcel.readFloat())

            override fun newArray(size: Int): Array<Fixed?> = arrayOfNulls(size)

        }
    }

    /**
     * Runs from start to end and back again every period seconds of the clock, read each second.
     */
    data class Animated(
            val start: Float,
            val end: Float,
            val period: Double = 60.0,
            val secondsSource: SecondsSource = SecondsSource.SystemSeconds
    ) : ColorTransformationMode() {

        /**
         * For example, start 0 and end 1 with a period of 60 give 0 at second 0, 0.5 at 15, 1 at
         * 30 and 0.5 at 45.
         */
        fun phaseAt(seconds: Double): Float {
            // Double modulo keeps the sign of seconds, so adding period and taking the modulo
            // again maps negative times into [0, period) before dividing; for example, -15 with
            // period 60 gives 45, a cycle of 0.75.
            val cycle = (seconds % period + period) % period / period
            // A triangle wave: a cycle of 0.25 gives an amount of 0.5, 0.5 gives 1, and 0.75 gives
            // 0.5 again.
            val amount = if (cycle < 0.5) cycle * 2 else 2 - cycle * 2
            // Linear from start to end; when start is above end, the wave simply runs the other
            // way.
            return (start + (end - start) * amount).toFloat()
        }

        /**
         * Ticks every second and calls secondsSource on each tick.
         */
        override fun transform(mapViewContextLiveData: LiveData<MapViewContext?>): LiveData<Float> =
                everyInterval(mapViewContextLiveData, 1) { phaseAt(secondsSource()) }

        /**
         * The field order must match the Parcel constructor below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeFloat(start)
            writeFloat(end)
            writeDouble(period)
            // writeParcelable records the object's class, so whichever SecondsSource was used
            // reads back with its own type.
            writeParcelable(secondsSource, flags)
        }

        /**
         * Reads the fields in the order writeToParcel wrote them.
         */
        constructor(parcel: Parcel) : this(
                start = parcel.readFloat(),
                end = parcel.readFloat(),
                period = parcel.readDouble(),
                secondsSource = parcel.readParcelable<Parcelable>(SecondsSource::class.java.classLoader) as SecondsSource
        )

        companion object CREATOR : Parcelable.Creator<Animated> {

            override fun createFromParcel(parcel: Parcel): Animated = Animated(parcel)

            override fun newArray(size: Int): Array<Animated?> = arrayOfNulls(size)

        }
    }

    /**
     * The phase is start at midnight, middle at noon and end at the next midnight in timeZone, and
     * runs straight between them; it is read every 30 seconds.
     */
    data class TimeOfDay(
            val start: Float,
            val middle: Float,
            val end: Float,
            val timeZone: TimeZone,
            val timeOfDaySource: TimeOfDaySource = TimeOfDaySource.System(CalendarSource.System(timeZone))
    ) : ColorTransformationMode() {

        /**
         * For example, 1, 0, 1 give 1 at 0:00, 0.5 at 6:00, 0 at 12:00 and 0.75 at 21:00.
         */
        fun phaseAt(hours: Float): Float =
                if (hours < 12f) start + (middle - start) * hours / 12f
                else middle + (end - middle) * (hours - 12f) / 12f

        /**
         * Ticks every 30 seconds; timeOfDaySource() supplies the hours passed to phaseAt on each
         * tick.
         */
        override fun transform(mapViewContextLiveData: LiveData<MapViewContext?>): LiveData<Float> =
                everyInterval(mapViewContextLiveData, 30) { phaseAt(timeOfDaySource()) }

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
            writeFloat(start)
            writeFloat(middle)
            writeFloat(end)
            // Only the zone id is kept; the constructor rebuilds the zone with
            // TimeZone.getTimeZone, which gives GMT for an id it does not recognise.
            writeString(timeZone.id)
            // The source is written on its own, so a source set up for a zone other than timeZone
            // comes back unchanged.
            writeParcelable(timeOfDaySource, flags)
        }

        constructor(parcel: Parcel) : this(
                start = parcel.readFloat(),
                middle = parcel.readFloat(),
                end = parcel.readFloat(),
                timeZone = TimeZone.getTimeZone(parcel.readString()),
                timeOfDaySource = parcel.readParcelable<Parcelable>(TimeOfDaySource::class.java.classLoader) as TimeOfDaySource
        )

        companion object CREATOR : Parcelable.Creator<TimeOfDay> {

            override fun createFromParcel(parcel: Parcel): TimeOfDay = TimeOfDay(parcel)

            override fun newArray(size: Int): Array<TimeOfDay?> = arrayOfNulls(size)

        }
    }
}
