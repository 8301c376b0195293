/*
 * Wraps a UUID and converts it to and from a JSON object that holds it as a string under
 * "version".
 */
package app.map

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class MapVersion(
    val version: UUID
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val mapVersionJson = JSONObject()
        mapVersionJson.put("version", version.toString())
        return mapVersionJson
    }

    companion object {

        @Throws(JSONException::class, IllegalArgumentException::class)
        fun parse(json: JSONObject): MapVersion {
            // A missing key throws JSONException, and a malformed UUID string throws
            // IllegalArgumentException.
            return MapVersion(UUID.fromString(json.getString("version")))
        }
    }
}
