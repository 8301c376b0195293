package app.livedata

import org.junit.Assert.assertEquals
import org.junit.Test

class LiveDataTest {
    private val seen = mutableListOf<Any?>()
    private val record = Observer.fromClosure<Any?> { seen.add(it) }

    @Test
    fun mapDeliversUntilCancelled() {
        val source = MutableLiveData(1)
        var runs = 0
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
        outer.value = null
        subscription.cancel()
        new.value = 6
        assertEquals(listOf<Any?>(1, 2, 5, null), seen)
    }

    @Test
    fun flattenFollowsOnlyTheCurrentSource() {
        val old = MutableLiveData(1)
        val new = MutableLiveData(5)
        val outer = MutableLiveData<LiveData<Int>>(old)
        val subscription = outer.flatten().subscribe(record)
        outer.value = new
        old.value = 2
        new.value = 6
        subscription.cancel()
        new.value = 7
        assertEquals(listOf<Any?>(1, 5, 6), seen)
    }
}
