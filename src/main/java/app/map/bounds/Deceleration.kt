/*
 * Models a fling as exponential velocity decay. valueAt integrates the velocity up to the stopping
 * time, and timeAt inverts that integral so a caller can find when a bound is crossed. Friction
 * must lie strictly between 0 and 1, which makes decayRate negative and nonzero, so the speed
 * shrinks.
 */
package app.map.bounds

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min

/**
 * A value that starts moving at initialVelocity per second and slows by the factor friction every
 * millisecond, until its speed falls to finalVelocity. Times are in seconds from the start.
 */
class Deceleration(
    val start: Double,
    val initialVelocity: Double,
    val friction: Double,
    val finalVelocity: Double
) {
    /** Velocity at time t is initialVelocity · e^(decayRate · t). */
    private val decayRate = 1000 * ln(friction)

    /** Seconds until the speed falls to finalVelocity; 0 if it starts no faster. */
    val duration: Double =
        if (abs(initialVelocity) <= finalVelocity) 0.0 else ln(finalVelocity / abs(initialVelocity)) / decayRate

    /** The value at time seconds; it stays put after duration. */
    fun valueAt(time: Double): Double =
        start + initialVelocity * (exp(decayRate * min(time, duration)) - 1) / decayRate

    /** Seconds until the value reaches value, or null if it stops before or moves away. */
    fun timeAt(value: Double): Double? {
        // Solves valueAt for t: e^(decayRate·t) must equal decay. If decay lies in (0,1) there is
        // a positive time. At 1 or above, the value lies at or behind the start. At 0 or below,
        // the value lies beyond the whole glide. Example: friction 0.998 gives decayRate ≈ −2.0;
        // with velocity 1000 and value 250 past start, decay ≈ 0.4995 and time ≈ 0.35 s.
        val decay = 1 + (value - start) * decayRate / initialVelocity
        if (!(decay > 0 && decay < 1)) return null
        val time = ln(decay) / decayRate
        // A time past duration means the speed reaches finalVelocity before the value is reached.
        return if (time <= duration) time else null
    }
}
