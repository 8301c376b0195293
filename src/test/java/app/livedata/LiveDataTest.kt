/*
 * Tests the live-data operators map, zip, switchMap and flatten, cancelling from inside callbacks,
 * a throwing observer, and TimeoutLiveData, on Robolectric's main looper. Each test subscribes,
 * changes MutableLiveData sources, cancels, and then changes them again. The recorded list
 * therefore shows both that subscribing delivers the current value at once and that nothing
 * arrives after cancel.
 */
package app.livedata

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    /**
     * Every value delivered to record, in order, across all of a test's subscriptions.
     */
    private val seen = mutableListOf<Any?>()
    private val record = Observer.fromClosure<Any?> { seen.add(it) }

    @Test
    fun mapDeliversUntilCancelled() {
        val source = MutableLiveData(1)
        var runs = 0
        // The mapper runs once for the 1 delivered on subscribe and once for 2, but not for 3
        // after cancel, so runs ends at 2.
        val subscription = source.map { runs++; it * 10 }.subscribe(record)
        source.value = 2
        subscription.cancel()
        source.value = 3
        assertEquals(listOf<Any?>(10, 20), seen)
        assertEquals(2, runs)
    }

    @Test
    fun zipPairsEitherSide() {
        val first = MutableLiveData(1)
        val second = MutableLiveData("a")
        // Subscribing emits 1 to "a" at once. Each later change on either side emits that new
        // value paired with the other side's latest value.
        val subscription = first.zip(second).subscribe(record)
        first.value = 2
        second.value = "b"
        subscription.cancel()
        first.value = 3
        assertEquals(listOf<Any?>(1 to "a", 2 to "a", 2 to "b"), seen)
    }

    @Test
    fun switchMapFollowsOnlyTheCurrentSource() {
        val old = MutableLiveData(1)
        val new = MutableLiveData(5)
        val outer = MutableLiveData<LiveData<Int>?>(old)
        val subscription = outer.switchMap().subscribe(record)
        old.value = 2
        outer.value = new
        old.value = 3
        // A null outer value is delivered as null and does not end the stream. The 3 set on old
        // was never delivered, because new had already replaced it.
        outer.value = null
        subscription.cancel()
        new.value = 6
        assertEquals(listOf<Any?>(1, 2, 5, null), seen)
    }

    @Test
    fun flattenFollowsOnlyTheCurrentSource() {
        val old = MutableLiveData(1)
        val new = MutableLiveData(5)
        var mapped = 0
        val outer = MutableLiveData<LiveData<Int>>(old)
        val subscription = outer.flatten().subscribe(record)
        outer.value = new.map { mapped++; it }
        old.value = 2
        new.value = 6
        subscription.cancel()
        new.value = 7
        assertEquals(listOf<Any?>(1, 5, 6), seen)
        // The inner source is let go with the outer one.
        assertEquals(2, mapped)
    }

    @Test
    fun observersMayCancelFromTheirCallbacks() {
        val source = MutableLiveData(1)
        val subscriptions = mutableListOf<MapObservation>()
        // Each observer cancels only its own subscription, and only when it sees 2. The list is
        // filled before 2 is set, so subscriptions[i] exists when the callback needs it.
        val observers = List(2) { i -> Observer.fromClosure<Int> { seen.add(it); if (it == 2) subscriptions[i].cancel() } }
        observers.forEach { subscriptions += source.subscribe(it) }
        source.value = 2
        source.value = 3
        assertEquals(listOf<Any?>(1, 1, 2, 2), seen)
    }

    @Test
    fun aThrowingObserverStopsTheNotification() {
        val source = MutableLiveData(1)
        var calls = 0
        val subscription = source.map { it }.subscribe(Observer.fromClosure { calls++; check(it == 1) })
        // The check fails on 2 and the error propagates out of the setter, so the assignment
        // itself throws.
        assertThrows(IllegalStateException::class.java) { source.value = 2 }
        subscription.cancel()
        assertEquals(2, calls)
    }

    @Test
    fun timeoutRereadsOncePerPeriodAfterAResubscribe() {
        var reads = 0
        val timed = TimeoutLiveData(1, TimeUnit.SECONDS) { ++reads }
        // The second subscription gets the held 1 without a new read. Only after one period does
        // it read again and deliver 2, so seen ends 1, 1, 2.
        timed.subscribe(record).cancel()
        val subscription = timed.subscribe(record)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        subscription.cancel()
        assertEquals(listOf<Any?>(1, 1, 2), seen)
    }
}
