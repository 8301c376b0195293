/*
 * Declares the one event definition, MapBundleCreated, that bundle creation is recorded under.
 */
package app.analytics.events

import analytics.EventDefinition

/** The events that map bundles record when they are created. */
object MapBundleCategory {
    val CREATE = object : EventDefinition<MapBundleCreatedEvent>("MapBundleCreated") {}
}
