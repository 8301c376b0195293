/*
 * Declares the MapUpdate event definition that update check outcomes are recorded under.
 */
package app.analytics.events

import analytics.EventDefinition

/** The events that map bundles record for each update check. */
object MapUpdateCategory {
    val UPDATE = object : EventDefinition<MapUpdateEvent>("MapUpdate") {}
}
