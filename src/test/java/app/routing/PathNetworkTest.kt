/*
 * Tests PathNetwork routing on a six-vertex graph parsed from JSON with the Mercator projection:
 * shortest path, one-way edges, avoided edge flags, changes of terrain layer, the pivot angle and
 * an unreachable vertex. The start and end points sit 0.001 off a vertex in map coordinates, and
 * the exact distance checks show that these short legs add nothing to the route distance.
 */
package app.routing

import app.map.layers.TerrainId
import map.geometry.Destination
import map.geometry.MapPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import projection.Projection
import kotlin.math.PI

class PathNetworkTest {
    // A(0) B(1) C(2) D(3) in a square, E(4) apart; F(5) only on layer L1. A-D is stairs, C->A one way.
    private val network = PathNetwork(PathGraph.parsePathGraph(JSONObject("""{
        "vertices": [{"point": [0.1, 0.1]}, {"point": [0.2, 0.1]}, {"point": [0.2, 0.2], "layers": ["null", "L1"]},
            {"point": [0.1, 0.2]}, {"point": [0.5, 0.5]}, {"point": [0.3, 0.3], "layers": ["L1"]}],
        "edges": [
            {"startVertex": 0, "endVertex": 1, "controlPoints": [[0.13, 0.1], [0.17, 0.1]], "distance": 1},
            {"startVertex": 1, "endVertex": 2, "controlPoints": [[0.2, 0.13], [0.2, 0.17]], "distance": 1},
            {"startVertex": 0, "endVertex": 3, "controlPoints": [[0.1, 0.13], [0.1, 0.17]], "distance": 1, "flags": ["stairs"]},
            {"startVertex": 3, "endVertex": 2, "controlPoints": [[0.13, 0.2], [0.17, 0.2]], "distance": 5},
            {"startVertex": 2, "endVertex": 0, "controlPoints": [[0.17, 0.17], [0.13, 0.13]], "distance": 0.5, "isBidirectional": false},
            {"startVertex": 2, "endVertex": 5, "controlPoints": [[0.23, 0.23], [0.27, 0.27]], "distance": 1, "layer": "L1"}
        ]}""")), Projection.Mercator)

    /**
     * Takes projected map coordinates and unprojects them, because Destination holds a geographic
     * point. A null layer gives NoTerrainId, and any name gives an AuxiliaryTerrainId.
     */
    private fun at(x: Double, y: Double, layer: String? = null) = Destination(
        Projection.Mercator.unproject(MapPoint(x, y)),
        layer?.let { TerrainId.AuxiliaryTerrainId(it) } ?: TerrainId.NoTerrainId,
    )

    /**
     * Routes to a single destination. The avoid set becomes the RouteOptions that exclude edges
     * carrying those flags.
     */
    private fun route(from: Destination, to: Destination, avoid: Set<String> = emptySet()) =
        network.findRoute(from, listOf(to), PathNetwork.RouteOptions(avoid))

    @Test
    fun takesTheShortestPathAlongTheEdges() {
        // Near A to near C. A-B-C is 1 + 1 = 2 and A-D-C is 1 + 5 = 6. The one-way C→A edge cannot
        // be used in this direction.
        val route = route(at(0.1, 0.099), at(0.2, 0.201))!!
        // Through B (1 + 1), not through D (1 + 5).
        assertEquals(2.0, route.distance, 0.0)
        // route.points are in projected coordinates, so B's map point appears in them exactly.
        assertEquals(true, MapPoint(0.2, 0.1) in route.points)
        assertEquals(false, MapPoint(0.1, 0.2) in route.points)
    }

    @Test
    fun followsOneWayEdgesFromStartToEndOnly() {
        // C to A can take the one-way C→A edge at 0.5.
        assertEquals(0.5, route(at(0.2, 0.201), at(0.1, 0.099))!!.distance, 0.0)
        // The same pair of points reversed cannot use C→A, so the route stays at 2.
        assertEquals(2.0, route(at(0.1, 0.099), at(0.2, 0.201))!!.distance, 0.0)
    }

    @Test
    fun avoidsEdgesWithAvoidedFlags() {
        // Without avoidance the stairs edge A-D is taken directly, with distance 1. With "stairs"
        // avoided the route becomes 1 + 1 + 5 = 7.
        assertEquals(1.0, route(at(0.1, 0.099), at(0.1, 0.201))!!.distance, 0.0)
        // Around the stairs: A-B-C-D.
        assertEquals(7.0, route(at(0.1, 0.099), at(0.1, 0.201), setOf("stairs"))!!.distance, 0.0)
    }

    @Test
    fun routesOntoTheDestinationsTerrainLayer() {
        // F is reached only through C, which is listed on two layers: A-B-C (2) plus C-F on L1 (1)
        // gives 3.
        val route = route(at(0.1, 0.099), at(0.3, 0.301, "L1"))!!
        assertEquals(3.0, route.distance, 0.0)
        // A new subpath starts where the terrain changes, so the path splits into the default
        // layer followed by L1.
        assertEquals(listOf(TerrainId.NoTerrainId, TerrainId.AuxiliaryTerrainId("L1")), route.path.subpaths.map { it.terrainId })
        // No vertex on layer L2.
        assertNull(route(at(0.1, 0.099), at(0.3, 0.301, "L2")))
    }

    @Test
    fun measuresTheAngleAtThePivotWhateverTheLengths() {
        // The pivot is the middle argument, A. The vector to C is (0.1, 0.1) and the vector to B
        // is (0.1, 0), so the angle is 45° even though the two lengths differ.
        assertEquals(PI / 4, network.angleAt(MapPoint(0.2, 0.2), MapPoint(0.1, 0.1), MapPoint(0.2, 0.1)), 1e-9)
    }

    @Test
    fun findsNoRouteToAnUnconnectedVertex() {
        // E has no edges, so no route reaches it and the result is null.
        assertNull(route(at(0.1, 0.099), at(0.5, 0.501)))
    }
}
