/*
 * Forwards app foreground and background changes to WorkScheduler; resume and pause are ignored.
 */
package lifecycle

import android.content.Context
import androidx.work.WorkManager
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import app.sdkcore.api.InternalLogger
import work.WorkScheduler

public class AppLifecycleListener(appContext: Context, private val internalLogger: InternalLogger) :
    ActivityTracker.Listener {
    /**
     * Held weakly; once the context is collected, events are silently dropped.
     */
    private val appContextRef: Reference<Context> = WeakReference(appContext)
    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onBackground() {
        appContextRef.get()?.let {
            // Scheduling runs only when WorkManager is initialised.
            if (WorkManager.isInitialized()) {
                WorkScheduler.onAppBackground(it, internalLogger)
            }
        }
    }

    override fun onForeground() {
        appContextRef.get()?.let {
            // Same WorkManager guard as onBackground.
            if (WorkManager.isInitialized()) {
                WorkScheduler.onAppForeground(it, internalLogger)
            }
        }
    }
}
