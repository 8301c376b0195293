/*
 * Builds Edge values from JSON objects. parseEdge reads each field through the small companion
 * parsers. Those parsers reject negative vertex indices and distances with EdgeException. A
 * missing required key or array entry fails with the JSON library's JSONException. An optional
 * layer string decides the edge's terrain id.
 */
package app.routing

import app.map.layers.TerrainId
import app.map.texture.getStringOrNull
import com.pelvirel.renvelor.model.routes.EdgeException
import map.geometry.MapPoint
import org.json.JSONObject

/**
 * Edge
 */
data class Edge(

    val startVertex: Int,

    val endVertex: Int,

    val controlPoint1: MapPoint,

    val controlPoint2: MapPoint,

    val distance: Double,

    val flags: Set<String>?,

    val isBidirectional: Boolean,

    val terrainId: TerrainId

) {

    companion object {

        fun parseControlPoints(json: JSONObject, key: String): Pair<MapPoint, MapPoint> {
            // Only entries 0 and 1 are read, so extra control points are ignored. An array with
            // fewer than two entries throws JSONException.
            val jsonArray = json.getJSONArray(key)
            return Pair(
                MapPoint.fromJsonArray(jsonArray.getJSONArray(0)),
                MapPoint.fromJsonArray(jsonArray.getJSONArray(1))
            )
        }

        fun parseFlags(json: JSONObject, key: String): Set<String>? {
            // optJSONArray gives null when the key is absent, so flags is then null rather than an
            // empty set. Duplicate entries collapse, so ["a","a","b"] gives {a, b}.
            return json.optJSONArray(key)?.let { jsonArray ->
                mutableListOf<String>().also { list -> (0 until jsonArray.length()).forEach { i -> list += jsonArray.getString(i) } }.toSet()
            }
        }

        fun parseDistance(json: JSONObject, key: String): Double {
            // Zero is accepted, and only values below 0 throw. The message carries the key and the
            // whole edge JSON.
            return json.getDouble(key).also { if (it < 0) throw EdgeException("Key $key is less than 0: $json") }
        }

        fun parseVertexIndex(json: JSONObject, key: String): Int {
            // Only the sign is checked here. An index past the end of the vertex list still
            // passes.
            return json.getInt(key).also { if (it < 0) throw EdgeException("Key $key is less than 0: $json") }
        }

        fun parseEdge(edgeJSON: JSONObject): Edge {
            val startVertex = parseVertexIndex(edgeJSON, "startVertex")
            val endVertex = parseVertexIndex(edgeJSON, "endVertex")
            val controlPoints = parseControlPoints(edgeJSON, "controlPoints")
            val distance = parseDistance(edgeJSON, "distance")
            val flags = parseFlags(edgeJSON, "flags")
            // An edge without this key is treated as bidirectional.
            val isBidirectional = edgeJSON.optBoolean("isBidirectional", true)
            val layer = edgeJSON.getStringOrNull("layer")
            // A present layer becomes an auxiliary terrain id. Without one, the edge gets
            // NoTerrainId.
            return Edge(
                startVertex,
                endVertex,
                controlPoints.first,
                controlPoints.second,
                distance,
                flags,
                isBidirectional, terrainId =
                if (layer != null)
                    TerrainId.AuxiliaryTerrainId(id = layer)
                else
                    TerrainId.NoTerrainId)
        }
    }

}
