package app.scheduler

import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

/**
 * Stops the work of each scheduled token after delayMillis, 90 minutes by default, unless cancel
 * removes it first.
 */
internal class DelayedRunnableTracker @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90L),
) {
    private val lock = Any()

    private val runnables: MutableMap<StartStopToken, Runnable> = mutableMapOf()

    fun schedule(token: StartStopToken) {
        val runnable = Runnable { stopToken(token) }
        // The runnable is put in the map and handed to the scheduler under the lock, so a cancel
        // finds it only once it is scheduled, and cancels it.
        synchronized(lock) {
            runnables.put(token, runnable)
            runnableScheduler.scheduleWithDelay(delayMillis, runnable)
        }
    }

    fun cancel(token: StartStopToken) {
        val runnable = synchronized(lock) {
            runnables.remove(token)
        }
        if (runnable != null) {
            runnableScheduler.cancel(runnable)
        }
    }

    private fun stopToken(token: StartStopToken) {
        launcher.stopWork(token, WorkInfo.STOP_REASON_TIMEOUT)
    }
}
