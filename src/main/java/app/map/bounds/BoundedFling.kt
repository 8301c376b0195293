/*
 * Runs a Deceleration but stops it at the first range edge it would reach. After that time,
 * valueAt holds the value the fling reached.
 */
package app.map.bounds

class BoundedFling(
    start: Double,
    initialVelocity: Double,
    friction: Double,
    finalVelocity: Double,
    range: Range
) {

    private val deceleration: Deceleration = Deceleration(start, initialVelocity, friction, finalVelocity)
    /**
     * Seconds until the fling reaches range.min if it does, else range.max if it does, else until
     * it stops.
     */
    val duration: Double = deceleration.timeAt(range.min) ?: deceleration.timeAt(range.max) ?: deceleration.duration

    /**
     * A time above duration is capped to it before valueAt.
     */
    fun valueAt(time: Double): Double {
        // Past duration the value is frozen; for example, a fling reaching range.max at 0.2 s
        // still returns range.max at 0.5 s.
        return if (time > duration) {
            deceleration.valueAt(duration)
        } else {
            deceleration.valueAt(time)
        }
    }

    /**
     * min is checked before max when duration is chosen.
     */
    class Range(val min: Double, val max: Double)

}
