/*
 * Converts org.json objects and arrays to Kotlin maps and lists and back, through the toMap,
 * toList, toJsonObject, toJsonArray and toNestedMap extensions. The expected values show that
 * nested values are converted too and that numbers keep their Int or Double type.
 */
package app.json

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonTest {
    @Test
    fun objectsAndArraysToMapsAndListsAndBack() {
        val map = JSONObject("""{"id":"a","n":2,"x":1.5,"none":null,"tags":["t",{"k":true}],"inner":{"l":[1,[2]]}}""").toMap()
        assertEquals(
            mapOf("id" to "a", "n" to 2, "x" to 1.5, "none" to null, "tags" to listOf("t", mapOf("k" to true)),
                "inner" to mapOf("l" to listOf(1, listOf(2)))),
            map,
        )
        // put() drops a key whose value is null.
        assertEquals(map - "none", map.toJsonObject()!!.toMap())
        val list = JSONArray("""[{"k":1},[2],"s"]""").toList()
        assertEquals(listOf(mapOf("k" to 1), listOf(2), "s"), list)
        assertEquals(list, list.toJsonArray()!!.toList())
        // toNestedMap keeps a nested object as a map, but an array value becomes an empty map, as
        // "a":[1] shows.
        assertEquals(mapOf("o" to mapOf("k" to 1), "a" to emptyMap<String, Any?>()), JSONObject("""{"o":{"k":1},"a":[1]}""").toNestedMap())
    }
}
