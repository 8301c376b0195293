/*
 * Caches the result of a source function and recomputes it on a fixed period while observers
 * remain. A read with no cache calls source and stores a Snapshot. expireTask runs on the creating
 * thread's Looper: it clears the cache, pushes a fresh value to every observer and reposts itself
 * only if any observer was present. Subscribing to an empty map restarts the timer.
 */
package app.livedata

import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

class TimeoutLiveData<T>(
    private val timeout: Long,
    private val timeUnit: TimeUnit,
    private val source: () -> T
) : LiveData<T>() {

    private var cache: Snapshot<T>? = null
    private val observers = WeakHashMap<Observer<T>, Any>()

    /**
     * This needs a Looper on the constructing thread; without one, the !! throws.
     */
    private val handler: Handler = Handler(Looper.myLooper()!!)

    private val expireTask: Runnable = object : Runnable {

        override fun run() {
            var aliveObservers = false

            cache = null

            observers.keys.toList().forEach {
                aliveObservers = true
                it.onChanged(value)
            }

            if (aliveObservers) {
                // For example, a timeout of 5 with SECONDS reposts after 5000 ms.
                handler.postDelayed(this, timeUnit.toMillis(timeout))
            }
        }

    }

    override val value: T
        get() {
            val snapshot = cache
            return if (snapshot == null) {
                source().also {
                    // Wrapping the result in a Snapshot lets a null result be cached too.
                    cache = Snapshot(it)
                }
            } else {
                snapshot.value
            }
        }

    override fun subscribe(observer: Observer<T>): MapObservation {
        // The timer is started only when the map was empty before this observer. A run still
        // pending from the last observer's time is replaced, so one timer runs.
        val needsUpdate = observers.isEmpty()

        observers[observer] = this

        if (needsUpdate) {
            handler.removeCallbacks(expireTask)
            handler.postDelayed(expireTask, timeUnit.toMillis(timeout))
        }

        observer.onChanged(value)

        return object : MapObservation {
            override fun cancel() {
                observers.remove(observer)
            }
        }
    }

    private class Snapshot<T>(
        val value: T
    )

}
