/*
 * Drives two activities through Robolectric to check two things: ActivityTracker reports
 * foreground and background once for the app as a whole, not per activity, and the unique upload
 * work is enqueued when the app goes to the background and cancelled when it returns.
 */
package lifecycle

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.sdkcore.api.InternalLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import work.WorkScheduler

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    @Test
    fun foregroundAndBackgroundOnceAcrossActivitiesScheduleTheUploadWork() {
        val app = RuntimeEnvironment.getApplication()
        // Workers are never run here: the test sees only what is scheduled.
        WorkManager.initialize(app, Configuration.Builder().setExecutor {}.build())
        val listener = AppLifecycleListener(app, object : InternalLogger {
            override fun log(level: InternalLogger.Level, target: InternalLogger.Target, messageBuilder: () -> String) {}
        })
        val reported = mutableListOf<String>()
        // Every callback is delegated to the real listener, but the two under test are wrapped, so
        // each report both takes effect and is recorded in order.
        app.registerActivityLifecycleCallbacks(ActivityTracker(object : ActivityTracker.Listener by listener {
            override fun onForeground() = listener.onForeground().also { reported += "foreground" }
            override fun onBackground() = listener.onBackground().also { reported += "background" }
        }))
        fun uploadWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkScheduler.UPLOAD_WORK_NAME).get().map { it.state }

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause()
        // The second activity starts before the first stops, so the app never has zero started
        // activities and no background is reported.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.stop()
        assertEquals(listOf("foreground"), reported)
        second.pause().stop()
        assertEquals(listOf("foreground", "background"), reported)
        // The state is ENQUEUED rather than RUNNING because the no-op executor never runs the
        // worker.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uploadWork())

        first.start()
        assertEquals(listOf("foreground", "background", "foreground"), reported)
        assertEquals(listOf(WorkInfo.State.CANCELLED), uploadWork())
    }
}
