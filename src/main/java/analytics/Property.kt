/*
 * Typed name/value pairs that each write themselves into a JSON object. A null value is written as
 * JSONObject.NULL, so the key is still present in the output. The factory functions return the
 * interface type.
 */
package analytics

import org.json.JSONObject

sealed interface Property {

    fun writeTo(jsonObject: JSONObject)

    companion object PropertyFactory {
        fun intProperty(name: String, value: Int?): Property {
            return IntProperty(name, value)
        }

        fun stringProperty(name: String, value: String?): Property {
            return StringProperty(name, value)
        }
    }

    class IntProperty(
        val name: String,
        val value: Int?
    ) : Property {
        override fun writeTo(jsonObject: JSONObject) {
            jsonObject.put(name, value ?: JSONObject.NULL)
        }
    }

    class StringProperty(
        val name: String,
        val value: String?
    ) : Property {
        override fun writeTo(jsonObject: JSONObject) {
            jsonObject.put(name, value ?: JSONObject.NULL)
        }
    }
}
