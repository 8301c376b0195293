/*
 * Checks Tween's progress over nanosecond timestamps, and how BoundedFling clips a decelerating
 * fling to a range.
 */
package app.map.bounds

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimingTest {
    /**
     * Timestamps are in nanoseconds, so one second is 1e9.
     */
    private val second = 1_000_000_000L

    @Test
    fun tweenEasesAndEnds() {
        // The tween starts at 5 s and runs 2 s: progress is 0 before the start, halfway at 6 s,
        // and finished from 7 s. At 9 s eased progress is capped at 1, while raw progress is (9 −
        // 5) / 2 = 2.
        val tween = Tween(startTime = 5 * second, duration = 2.0, easing = Tween.Easing.EaseInOut)
        assertEquals(0.0, tween.easedProgress(4 * second), 0.0)
        assertTrue(tween.easedProgress(5 * second + second / 2) < 0.25)
        assertEquals(0.5, tween.easedProgress(6 * second), 1e-9)
        assertFalse(tween.isFinished(7 * second - 1))
        assertTrue(tween.isFinished(7 * second))
        assertEquals(1.0, tween.easedProgress(9 * second), 0.0)
        assertEquals(2.0, tween.progress(9 * second), 0.0)
        // Linear easing at 0.5 s of a 2 s tween gives 0.5 / 2 = 0.25.
        assertEquals(0.25, Tween(0, 2.0, Tween.Easing.Linear).easedProgress(second / 2), 1e-9)
    }

    @Test
    fun flingStopsAtItsBound() {
        // Unbounded, velocity 1/s with friction 0.995/ms glides about 0.2 before it stops.
        val free = Deceleration(0.0, 1.0, 0.995, 0.001)
        // The free fling would reach about 0.1994, past the 0.1 bound, so the bounded fling ends
        // sooner and then holds at 0.1.
        val up = BoundedFling(0.0, 1.0, 0.995, 0.001, BoundedFling.Range(0.0, 0.1))
        assertTrue(up.duration > 0.0 && up.duration < free.duration)
        assertEquals(0.1, up.valueAt(100.0), 1e-9)
        assertEquals(0.1, up.valueAt(up.duration), 1e-9)
        assertEquals(0.0, up.valueAt(0.0), 0.0)

        val down = BoundedFling(0.5, -1.0, 0.995, 0.001, BoundedFling.Range(0.4, 1.0))
        assertEquals(0.4, down.valueAt(100.0), 1e-9)

        // When the free path never leaves the range, the bounded fling matches it exactly, in
        // duration and end value.
        val inside = BoundedFling(0.0, 1.0, 0.995, 0.001, BoundedFling.Range(-1.0, 1.0))
        assertEquals(free.duration, inside.duration, 0.0)
        assertEquals(free.valueAt(free.duration), inside.valueAt(100.0), 0.0)
        assertEquals(0.1994, free.valueAt(100.0), 1e-3)
    }
}
