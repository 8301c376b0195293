package app.map.bounds

class BoundedFling(
    start: Double,
    initialVelocity: Double,
    friction: Double,
    finalVelocity: Double,
    range: Range
) {

    private val scale: Deceleration = Deceleration(start, initialVelocity, friction, finalVelocity)
    /**
     * Seconds until the fling reaches range.min if it does, else range.max if it does, else until
     * it stops.
     */
    val clampedValue: Double = scale.timeAt(range.min) ?: scale.timeAt(range.max) ?: scale.duration

    /**
     * Input above clampedValue is capped to it before valueAt.
     */
    fun clamp(value: Double): Double {
        return if (value > clampedValue) {
            scale.valueAt(clampedValue)
        } else {
            scale.valueAt(value)
        }
    }

    class Range(val min: Double, val max: Double)

}
