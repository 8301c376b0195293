/*
 * Singleton that wraps a typed event definition and its properties in an Event and posts it to one
 * shared EventRateLimiter, which a default uncaught exception handler installed at companion
 * initialization stops.
 */
package app.analytics

import analytics.Event
import analytics.EventDefinition
import analytics.PropertyBag
import app.events.limit.EventRateLimiter

class AnalyticsTracker private constructor() {
    companion object {
        val instance: AnalyticsTracker = AnalyticsTracker()
        private val dispatcher = EventRateLimiter()

        init {
            val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

            // The previous default handler is captured first and called after stop, so crash
            // handling still continues; if none was set, nothing further runs.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                dispatcher.stop()
                defaultExceptionHandler?.uncaughtException(t, e)
            }
        }
    }

    fun <P : PropertyBag> trackEvent(eventName: EventDefinition<P>, eventProperties: P) {
        dispatcher.post(Event(eventName, eventProperties))
    }
}
