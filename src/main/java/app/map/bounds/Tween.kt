/*
 * Maps nanosecond timestamps to elapsed seconds and an eased 0..1 fraction.
 */
package app.map.bounds

/**
 * A timed transition from startTime (System.nanoTime) lasting duration seconds.
 */
class Tween(
    val startTime: Long,
    val duration: Double,
    val easing: Easing
) {
    /**
     * EaseInOut uses smoothstep.
     */
    enum class Easing { Linear, EaseInOut }

    /** Seconds since startTime, held within 0..duration. */
    fun progress(time: Long): Double = ((time - startTime) / 1e9).coerceIn(0.0, duration)

    /** The share done, 0..1, shaped by easing. */
    fun easedProgress(time: Long): Double {
        // A duration of zero or less counts as done at once, which also avoids dividing by zero.
        val fraction = if (duration > 0) progress(time) / duration else 1.0
        return when (easing) {
            Easing.Linear -> fraction
            // 3f² − 2f³ is slow at both ends and gives 0.5 at the midpoint; f = 0.25 gives
            // 0.15625.
            Easing.EaseInOut -> fraction * fraction * (3 - 2 * fraction)
        }
    }

    /**
     * Compares raw nanoseconds, with no clamping.
     */
    fun isFinished(time: Long): Boolean = time - startTime >= duration * 1e9
}
