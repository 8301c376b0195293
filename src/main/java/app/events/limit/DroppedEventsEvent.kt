package app.events.limit

import analytics.EventName
import analytics.Property
import analytics.PropertyBag

/**
 * Reports how many events of one name the rate limiter dropped.
 */
class DroppedEventsEvent(eventName: EventName<*>, count: Int) : PropertyBag(
        Property.stringProperty("eventName", eventName.name),
        Property.intProperty("droppedEventCount", count)
)
