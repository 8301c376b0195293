/*
 * fromJson reads each array entry by index with getString, so Effects keeps the array's order.
 */
package app.map

import org.json.JSONArray

/**
 * The named effects an auxiliary texture asks for, in the order the bundle lists them.
 */
data class Effects(val names: List<String>) {
    companion object {
        fun fromJson(effects: JSONArray): Effects = Effects(List(effects.length()) { effects.getString(it) })
    }
}
