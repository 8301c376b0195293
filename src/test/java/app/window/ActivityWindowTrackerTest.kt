/*
 * Checks that ActivityWindowTracker forwards the layout infos of the fake WindowInfoTracker's flow
 * to a listener through its executor, and forwards nothing once the listener is removed.
 */
package app.window

import android.app.Activity
import android.graphics.Rect
import androidx.core.util.Consumer
import androidx.window.layout.DisplayFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityWindowTrackerTest {
    /**
     * Each call builds a distinct DisplayFeature object, so consecutive layouts are unequal. This
     * matters because a StateFlow does not emit a value equal to its current one.
     */
    private fun layout() = WindowLayoutInfo(listOf(object : DisplayFeature { override val bounds = Rect() }))

    @Test
    fun layoutInfosReachListenerUntilRemoved() {
        val infos = MutableStateFlow(layout())
        val tracker = ActivityWindowTracker(object : WindowInfoTracker {
            override fun windowLayoutInfo(activity: Activity) = infos
        })
        val received = mutableListOf<WindowLayoutInfo>()
        val consumer = Consumer<WindowLayoutInfo> { received += it }
        val first = infos.value
        // The first layout arrives because a StateFlow hands its current value to each new
        // collector.
        tracker.addListener(Robolectric.buildActivity(Activity::class.java).get(), Executor { it.run() }, consumer)
        val second = layout().also { infos.value = it }
        tracker.removeListener(consumer)
        // Set after removeListener, so it must not reach received.
        infos.value = layout()
        assertEquals(listOf(first, second), received)
    }
}
