/*
 * Gives each outcome of an update check its own subclass. Each one builds the property bag from a
 * result value of success, no_update or failure, together with the map id and the version the
 * check started from. Success also records the new version, and failure records a reason. Because
 * the class is sealed, these three are the only outcomes.
 */
package app.analytics.events

import analytics.Property
import analytics.PropertyBag
import java.util.UUID

/**
 * The outcome of one update check: from is the version installed before it, null if none.
 */
sealed class MapUpdateEvent(vararg properties: Property) : PropertyBag(*properties) {

    class Success(id: UUID, from: UUID?, to: UUID) : MapUpdateEvent(
        Property.stringProperty("result", "success"),
        Property.stringProperty("mapId", id.toString()),
        Property.stringProperty("fromVersion", from?.toString()),
        Property.stringProperty("toVersion", to.toString())
    )

    class NoUpdate(id: UUID, from: UUID?) : MapUpdateEvent(
        Property.stringProperty("result", "no_update"),
        Property.stringProperty("mapId", id.toString()),
        Property.stringProperty("fromVersion", from?.toString())
    )

    class Failure(id: UUID, from: UUID?, reason: String) : MapUpdateEvent(
        Property.stringProperty("result", "failure"),
        Property.stringProperty("mapId", id.toString()),
        Property.stringProperty("fromVersion", from?.toString()),
        Property.stringProperty("reason", reason)
    )
}
