package app.json

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nested objects and arrays are converted recursively. BigDecimal becomes Double, which can lose
 * precision for large or very exact numbers.
 */
private fun Any?.unwrapJsonValue(): Any? =
    when (this) {
        is JSONObject -> this.toMap()
        is JSONArray -> this.toList()
        is BigDecimal -> this.toDouble()
        // JSONObject.NULL is a sentinel object, not Kotlin null, so it is mapped here so callers
        // never see it.
        JSONObject.NULL -> null
        else -> this
    }

/**
 * Only Map and List are converted back. Every other value is handed to put() unchanged.
 */
private fun Any?.wrapJsonValue(): Any? =
    when (this) {
        is Map<*, *> -> this.toJsonObject()
        is List<*> -> this.toJsonArray()
        else -> this
    }

fun List<*>?.toJsonArray(): JSONArray? =
    if (this == null) null
    else JSONArray().apply { this@toJsonArray.forEach { value -> put(value.wrapJsonValue()) } }

fun Map<*, *>?.toJsonObject(): JSONObject? =
    if (this == null) null
    else JSONObject().apply {
        // Keys that are not Strings are dropped without any error.
        forEach { (key, value) ->
            (key as? String)?.let { k -> put(k, value.wrapJsonValue()) }
        }
    }

/**
 * Recursively converts a [JSONArray] to a Kotlin [List], an empty [List] is returned if [JSONArray] is empty.
 */
fun JSONArray.toList(): List<Any?> =
    ArrayList<Any?>().apply {
        (0 until this@toList.length()).forEach { i ->
            add(this@toList.get(i).unwrapJsonValue())
        }
    }

/**
 * Recursively converts a [JSONObject] to a Kotlin [Map], an empty [Map] is returned if [JSONObject] is empty.
 */
fun JSONObject.toMap(): Map<String, Any?> =
    linkedMapOf<String, Any?>().apply {
        // The LinkedHashMap keeps the order in which keys() yields them.
        this@toMap.keys().forEach { key ->
            this[key] = this@toMap.get(key).unwrapJsonValue()
        }
    }

/**
 * Converts a [JSONObject] having [JSONObject] values to a Kotlin Mapped Map where every value is a [Map].
 */
fun JSONObject.toNestedMap(): Map<String, Map<String, Any?>> =
    linkedMapOf<String, Map<String, Any?>>().apply {
        this@toNestedMap.keys().forEach { key ->
            this[key] =
                when (val json = this@toNestedMap.get(key)) {
                    is JSONObject -> json.toMap()
                    is JSONArray -> emptyMap()
                    // Values that are not objects become empty maps instead of being dropped, so
                    // every source key is kept.
                    JSONObject.NULL -> emptyMap()
                    else -> emptyMap()
                }
        }
    }
