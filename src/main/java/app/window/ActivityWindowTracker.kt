/*
 * Wraps a WindowInfoTracker, passing windowLayoutInfo straight through and adding callback-style
 * listeners. addListener hands the activity's layout flow, an executor and a consumer to a
 * CallbackFlowAdapter. removeListener later disconnects by that same consumer.
 */
package app.window

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import flow.callback.CallbackFlowAdapter
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

internal class ActivityWindowTracker(private val windowTracker: WindowInfoTracker) : WindowInfoTracker {

    private val layoutAdapter = CallbackFlowAdapter()

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        return windowTracker.windowLayoutInfo(activity)
    }

    fun addListener(activity: Activity, executor: Executor, consumer: Consumer<WindowLayoutInfo>) {
        layoutAdapter.connect(executor, consumer, windowTracker.windowLayoutInfo(activity))
    }

    fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        layoutAdapter.disconnect(consumer)
    }
}
