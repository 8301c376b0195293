/*
 * Returns null for a missing or JSON-null key, otherwise the string.
 */
package app.map.texture

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.getStringOrNull(name: String) = if (isNull(name)) {
    null
} else {
    getString(name)
}
