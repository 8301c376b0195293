/*
 * Builds a graph Vertex from JSON, taking its point array and an optional array of layer names
 * turned into terrain IDs.
 */
package app.routing

import app.map.layers.TerrainId
import map.geometry.MapPoint
import org.json.JSONObject

data class Vertex(
  val coordinate: MapPoint,
  val terrainIds: Set<TerrainId>,
) {
  companion object Factory {
    fun fromJson(vertexJSON: JSONObject): Vertex {
      val point = vertexJSON.getJSONArray("point")
      // Without a layers array the vertex gets only NoTerrainId; the string "null" maps to
      // NoTerrainId, any other name to an AuxiliaryTerrainId, and repeated names collapse in the
      // set.
      val layers = vertexJSON.optJSONArray("layers")
      val terrainIds =
        if (layers != null) {
          buildSet<TerrainId> {
            for (i in 0 until layers.length()) {
              add(
                if (layers.getString(i) == "null") TerrainId.NoTerrainId
                else TerrainId.AuxiliaryTerrainId(layers.getString(i)),
              )
            }
          }
        } else {
          setOf(TerrainId.NoTerrainId)
        }
      return Vertex(MapPoint.fromJsonArray(point), terrainIds)
    }
  }
}
