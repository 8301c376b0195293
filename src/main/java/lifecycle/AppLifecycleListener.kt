package lifecycle

import android.content.Context
import androidx.work.d0_2
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import app.sdkcore.api.InternalLogger
import work.WorkScheduler

public class AppLifecycleListener(appContext: Context, private val internalLogger: InternalLogger) :
    ActivityTracker.Listener {
    /**
     * Held weakly so the listener does not keep the context alive. Once it is collected, the
     * callbacks below do nothing.
     */
    private val appContextRef: Reference<Context> = WeakReference(appContext)
    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onBackground() {
        val appContext = appContextRef.get()

        appContext?.let {
            // Scheduling runs only when d0_2.l() returns true.
            if (d0_2.l()) {
                WorkScheduler.onAppBackground(it, internalLogger)
            }
        }
    }

    override fun onForeground() {
        val appContext = appContextRef.get()

        appContext?.let {
            if (d0_2.l()) {
                WorkScheduler.onAppForeground(it, internalLogger)
            }
        }
    }
}
