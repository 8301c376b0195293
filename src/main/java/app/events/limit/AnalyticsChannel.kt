package app.events.limit

import analytics.EventDefinition

/** The events that the SDK records about itself. */
object AnalyticsChannel {
    /** How many events of one definition the rate limiter dropped. */
    val DROPPED_EVENTS = object : EventDefinition<DroppedEventsEvent>("DroppedEvents") {}
}
