/*
 * Holds an event cap and a window length in milliseconds; the secondary constructor converts a
 * duration in any TimeUnit to milliseconds.
 */
package app.events.limit

import java.util.concurrent.TimeUnit

class RateLimit(
        val maxCount: Int,
        val windowMillis: Long) {

    companion object {

        val default = RateLimit(60, 60, TimeUnit.SECONDS)

    }

    constructor(maxCount: Int, duration: Long, durationTimeUnit: TimeUnit) : this(
            maxCount,
            durationTimeUnit.toMillis(duration))

}
