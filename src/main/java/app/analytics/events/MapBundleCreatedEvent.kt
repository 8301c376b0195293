package app.analytics.events

import analytics.Property
import analytics.PropertyBag
import java.util.UUID

/**
 * A bundle was opened for a map; version is null while no map is loaded.
 */
class MapBundleCreatedEvent(id: UUID, version: UUID?) : PropertyBag(
    Property.stringProperty("mapId", id.toString()),
    Property.stringProperty("version", version?.toString())
)
