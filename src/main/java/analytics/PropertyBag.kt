/*
 * Holds an event's own properties and writes them under "properties" after the device-wide ones.
 * An event property with the same key as a global one therefore replaces it.
 */
package analytics

import org.json.JSONObject

open class PropertyBag(vararg val properties: Property) {

    internal fun writeTo(jsonObject: JSONObject) {
        val propertiesObject = JSONObject()
        DeviceProperties.writeTo(propertiesObject)
        for (property in properties) {
            property.writeTo(propertiesObject)
        }
        jsonObject.put(
            "properties", propertiesObject
        )
    }
}
