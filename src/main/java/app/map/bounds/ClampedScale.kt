package app.map.bounds

class ClampedScale(
    minValue: Double,
    maxValue: Double,
    minScale: Double,
    maxScale: Double,
    bounds: Bounds
) {

    private val scale: Scale = Scale(minValue, maxValue, minScale, maxScale)
    /**
     * Uses the value for bounds.min if there is one, else the value for bounds.max, else
     * emptyValue.
     */
    val clampedValue: Double = scale.valueFor(bounds.min) ?: scale.valueFor(bounds.max) ?: scale.emptyValue

    /**
     * Input above clampedValue is capped to it before clampTo.
     */
    fun clamp(value: Double): Double {
        return if (value > clampedValue) {
            scale.clampTo(clampedValue)
        } else {
            scale.clampTo(value)
        }
    }

    class Bounds(val min: Double, val max: Double)

}
