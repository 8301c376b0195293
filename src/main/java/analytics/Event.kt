/*
 * Wraps one event definition and its property bag into the JSON record that gets queued, stamping
 * it with its creation time and a local id. toJson puts the lid and type at the top level and puts
 * the name, timestamp and properties under "attributes".
 */
package analytics

import ids.LocalId
import java.time.Instant
import org.json.JSONObject

class Event<P : PropertyBag>(
    val name: EventDefinition<P>,
    val properties: P,
) {
    val timestamp = System.currentTimeMillis()
    val timestampProperty by lazy {
        Property.stringProperty(
            "timestamp",
            Instant.ofEpochMilli(timestamp).toString()
        )
    }
    /**
     * Because this is lazy, the id is generated once per event, and repeated toJson calls reuse
     * it.
     */
    val lidProperty by lazy {
        Property.stringProperty(
            "lid",
            LocalId().value()
        )
    }
    val typeProperty = Property.stringProperty(
        "type",
        "event"
    )

    fun toJson(): JSONObject {
        val json = JSONObject()
        lidProperty.writeTo(json)
        typeProperty.writeTo(json)
        val attributes = JSONObject()
        name.writeTo(attributes)
        timestampProperty.writeTo(attributes)
        properties.writeTo(attributes)
        json.put("attributes", attributes)
        return json
    }

}
