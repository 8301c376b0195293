/*
 * Runs a resumable Dijkstra shortest-path search over a PathGraph. Each Node holds a vertex's
 * tentative distance and the vertex and edge it was reached from. findPath settles the nearest
 * unvisited node one step at a time, relaxing its usable edges, and stops as soon as a requested
 * destination is settled. Node state persists between calls, so a later findPath reuses settled
 * nodes and resumes where the last call stopped.
 */
package app.routing

/**
 * An in-progress shortest-path routine. Keeps a list of nodes and their current distances, starting
 * at [startVertex], and continuing until we've come to the nearest acceptable node in [destinationVertices].
 */
class PathSearch(val graph: PathGraph, startVertex: Int, val options: PathNetwork.RouteOptions) {
    /**
     * Search state for one vertex; previous and previousEdge stay null for the start vertex and
     * for any vertex not yet reached.
     */
    inner class Node(val index: Int) {
        var distance = Double.POSITIVE_INFINITY
        var depth = 0
        var visited = false
        var previous: Int? = null
        var previousEdge: Int? = null

        /**
         * Follows previous links back to the start, adding a segment for each node that has an
         * incoming edge, then reverses them so segments run from the start to this node; the start
         * itself yields an empty path.
         */
        fun toPath(tree: PathSearch): Path {
            val segments = mutableListOf<Path.Segment>()
            var node: Int? = index
            while (node != null) {
                val cursor = tree.nodes[node]
                cursor.previousEdge?.let {
                    segments.add(Path.Segment(node, it))
                }
                node = cursor.previous
            }
            return Path(segments.reversed())
        }
    }

    val nodes = graph.vertices.indices.map { Node(it) }
    /**
     * Count of unvisited nodes; it bounds the loop below.
     */
    var remaining = graph.vertices.size

    init {
        nodes[startVertex].distance = 0.0
    }

    class Path(val segments: List<Segment>) {
        /** A segment reaching vertex [vertexIndex] over edge [edgeIndex]. */
        class Segment(val vertexIndex: Int, val edgeIndex: Int)
    }

    fun findPath(destinationVertices: Collection<Int>): Path? {
        // Unvisited destinations rank as infinity, so an already settled one wins if any exists;
        // null is returned only for an empty collection.
        val closestDestination =
            destinationVertices.minByOrNull {
                if (nodes[it].visited) nodes[it].distance else Double.POSITIVE_INFINITY
            } ?: return null
        if (nodes[closestDestination].visited) return nodes[closestDestination].toPath(this)

        while (remaining > 0) {
            // Linear scan each step, so a full search costs quadratic time in the vertex count.
            val nearestNode = nodes.filter { !it.visited }.minByOrNull { it.distance }
            // An infinite minimum means every unvisited node is unreachable from the start.
            if (nearestNode == null || nearestNode.distance == Double.POSITIVE_INFINITY) {
                return null
            }
            nearestNode.visited = true
            remaining--
            for (edgeIndex in graph.edgeIndicesByVertex[nearestNode.index]) {
                val edge = graph.edges[edgeIndex]

                // An edge carrying any flag listed in avoidFlags is skipped entirely.
                if (edge.flags != null && options.avoidFlags.intersect(edge.flags).isNotEmpty()) {
                    continue
                }

                // A one-way edge 3→5 gives neighbor 5 from vertex 3, but null from vertex 5.
                val neighbor =
                    when {
                        edge.startVertex == nearestNode.index -> edge.endVertex
                        edge.endVertex == nearestNode.index -> {
                            if (edge.isBidirectional) {
                                edge.startVertex
                            } else {
                                null
                            }
                        }
                        else -> null
                    }
                if (neighbor != null && !nodes[neighbor].visited) {
                    // A node at 2.0 over an edge of 1.5 gives 3.5, which replaces a neighbor's 4.0
                    // but not its 3.0.
                    val distance = nodes[nearestNode.index].distance + edge.distance
                    if (distance < nodes[neighbor].distance) {
                        nodes[neighbor].distance = distance
                        nodes[neighbor].previous = nearestNode.index
                        nodes[neighbor].previousEdge = edgeIndex
                        nodes[neighbor].depth = nearestNode.depth + 1
                    }
                }
            }

            // Checked after relaxing, so this node's neighbors are already updated for a later
            // call.
            if (nearestNode.index in destinationVertices) {
                return nearestNode.toPath(this)
            }
        }
        return null
    }
}
