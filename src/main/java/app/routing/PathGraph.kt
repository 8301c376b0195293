/*
 * Holds a routing graph whose edges refer to vertices by their position in the vertex list.
 * parsePathGraph reads every vertex before any edge. It turns JSON or edge validation failures
 * into PathGraphException, so no partial graph is returned. On construction the graph precomputes,
 * for each vertex, the edges that touch it. findNearestVertex searches only the vertices that
 * belong to a requested terrain.
 */
package app.routing

import com.pelvirel.renvelor.model.routes.EdgeException
import com.pelvirel.renvelor.model.routes.PathGraphException
import map.geometry.MapPoint
import app.map.layers.TerrainId
import org.json.JSONException
import org.json.JSONObject

/**
 * Path Graph
 */
data class PathGraph(

    val vertices: List<Vertex>,

    val edges: List<Edge>

) {

    /**
     * Computed once at construction. Entry i lists, in edge order, the indices of edges that start
     * or end at vertex i. For three vertices and edges [0→1, 1→2] it is [[0], [0, 1], [1]]. A
     * self-loop appears once, and an edge whose index is outside the vertex list appears in no
     * entry. Building it scans every edge for every vertex.
     */
    val edgeIndicesByVertex = vertices.indices.map { index ->
        edges.mapIndexedNotNull { edgeIndex, edge ->
            if (edge.startVertex == index || edge.endVertex == index) edgeIndex else {
                null
            }
        }
    }

    companion object {

        fun parsePathGraph(routesJSON: JSONObject): PathGraph {

            val vertices: MutableList<Vertex> = mutableListOf()
            val edges: MutableList<Edge> = mutableListOf()
            try {
                val verticesJSON = routesJSON.getJSONArray("vertices")
                val edgesJSON = routesJSON.getJSONArray("edges")
                for (i in 0 until verticesJSON.length()) {
                    val vertexJSON = verticesJSON.getJSONObject(i)
                    val vertex = Vertex.fromJson(vertexJSON)
                    vertices.add(vertex)
                }
                for (i in 0 until edgesJSON.length()) {
                    val edgeJSON = edgesJSON.getJSONObject(i)
                    val edge = Edge.parseEdge(edgeJSON)
                    edges.add(edge)
                }
            } catch (jsonException: JSONException) {
                throw PathGraphException("JSONException. Is the routes.json file in the correct format?")
            } catch (edgeException: EdgeException) {
                // The EdgeException message is appended, so the failing key and edge JSON are
                // reported.
                throw PathGraphException("MalformedData. Check startVertex, endVertex and distance values. " + edgeException.message)
            }

            return PathGraph(vertices, edges)
        }

    }

    /**
     * A linear scan keeps a candidate only when it is strictly closer, so on a tie the lower index
     * wins. The result is null when the graph is empty or no vertex lists terrainId.
     */
    fun findNearestVertex(coordinate: MapPoint, terrainId: TerrainId): Int? {
        var vertexIndex: Int? = null
        var minimumDistance: Double? = null
        for ((index, vertex) in vertices.withIndex()) {
            if (!vertex.terrainIds.contains(terrainId))
                continue
            val distance = coordinate.distanceTo(vertex.coordinate)
            if (minimumDistance == null || distance < minimumDistance) {
                minimumDistance = distance
                vertexIndex = index
            }
        }
        return vertexIndex
    }
}
