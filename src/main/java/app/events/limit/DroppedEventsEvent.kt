/*
 * Packages a rate-limited event definition's name and its count of dropped events as analytics
 * properties.
 */
package app.events.limit

import analytics.EventDefinition
import analytics.Property
import analytics.PropertyBag

class DroppedEventsEvent(eventName: EventDefinition<*>, count: Int) : PropertyBag(
        Property.stringProperty("eventName", eventName.name),
        Property.intProperty("droppedEventCount", count)
)
