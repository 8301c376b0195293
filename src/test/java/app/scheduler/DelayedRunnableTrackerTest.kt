/*
 * Checks that DelayedRunnableTracker stops a scheduled token through the WorkLauncher once its
 * delay has passed, and never stops a token that was cancelled before the delay ran out. The main
 * looper's clock is advanced by hand to step over the delay.
 */
package app.scheduler

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.DefaultRunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import androidx.work.impl.model.WorkGenerationalId
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelayedRunnableTrackerTest {
    @Test
    fun tokenStoppedAfterItsDelayUnlessCancelled() {
        val stopped = mutableListOf<Pair<StartStopToken, Int>>()
        // Records only stopWork calls, together with their reason. startWork is never expected
        // here.
        val launcher = object : WorkLauncher {
            override fun startWork(workSpecId: StartStopToken, runtimeExtras: WorkerParameters.RuntimeExtras?) {}
            override fun stopWork(workSpecId: StartStopToken, reason: Int) { stopped += workSpecId to reason }
        }
        // DefaultRunnableScheduler's delayed runnables are driven here by the main looper clock,
        // as the idleFor calls show.
        val tracker = DelayedRunnableTracker(DefaultRunnableScheduler(), launcher)
        val kept = StartStopToken(WorkGenerationalId("kept", 0))
        val cancelled = StartStopToken(WorkGenerationalId("cancelled", 0))
        tracker.schedule(kept)
        tracker.schedule(cancelled)
        // Cancelling before the delay runs out removes the pending stop for this token only.
        tracker.cancel(cancelled)

        // Nothing is stopped at 89 minutes, and the kept token is stopped by 90 minutes, so the
        // delay is longer than 89 minutes and at most 90.
        shadowOf(Looper.getMainLooper()).idleFor(89, TimeUnit.MINUTES)
        assertEquals(emptyList<Any>(), stopped)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES)
        assertEquals(listOf(kept to WorkInfo.STOP_REASON_TIMEOUT), stopped)
    }
}
