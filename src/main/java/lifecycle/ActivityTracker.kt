/*
 * Turns per-activity lifecycle callbacks into app-wide foreground, background, resume and pause
 * events for a Listener. Atomic counters track started and resumed activities, and events fire
 * only when a count moves between zero and one. Flags begin true, so the first start and resume
 * are reported, and getAndSet keeps an event from repeating.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class ActivityTracker(
    private val listener: Listener
) : Application.ActivityLifecycleCallbacks {

    private val resumedCount = AtomicInteger(0)
    private val startedCount = AtomicInteger(0)

    private val isPaused = AtomicBoolean(true)
    private val isStopped = AtomicBoolean(true)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // no-op
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedCount.incrementAndGet() == 1) {
            // onForeground fires only if the app was marked stopped.
            if (isStopped.getAndSet(false)) {
                listener.onForeground()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (resumedCount.incrementAndGet() == 1) {
            if (isPaused.getAndSet(false)) {
                listener.onResume()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Pause is reported only when the last resumed activity pauses, and only once.
        if (resumedCount.decrementAndGet() == 0) {
            if (!isPaused.getAndSet(true)) {
                listener.onPause()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount.decrementAndGet() == 0) {

            // Background is reported only while paused; isStopped is set after the listener, so
            // the next first start reports foreground.
            if (isPaused.get()) {
                listener.onBackground()
                isStopped.set(true)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // no-op
    }

    override fun onActivityDestroyed(activity: Activity) {
        // no-op
    }

    interface Listener {
        fun onForeground()
        fun onBackground()
        fun onResume()
        fun onPause()
    }
}
