package journey

import app.map.MapContext
import app.routing.AnimatingRoute
import app.routing.PathNetwork
import map.geometry.AnimatingLocation
import map.geometry.DestinationProvider
import map.geometry.LocationId
import map.leg.JourneyLeg
import map.shape.StrokeStyle

/**
 * a [Journey] is the entire representation of the data required to express a route to or along a series of defined or animating destinations,
 * defining the options and styling for how this journey is rendered (e.g. all legs and route styles) as well as a set of funtions
 * controlling interactive aspects (i.e. how to select route options from multiple given options).
 */
data class Journey(
        val from: DestinationProvider,
        val to: List<DestinationProvider>,
        val options: JourneyOptions<*> = JourneyOptions.DEFAULT
) {

    fun createRoute(mapContext: MapContext, locations: Map<LocationId, AnimatingLocation>) =
            options.createRoute(mapContext, locations, from, to)

    /**
     * a set of options controlling how a [Journey] is constructed and styled and stuff.
     */
    data class JourneyOptions<Key>(

            /**
             * for all potential [JourneyLeg]s within this journey, a map of legId to the options involved in computing the route
             * for this [Journey] leg — rendering and style of the route is expressed by [selectedAnimatingRouteShaper], this being only
             * the things that matter for creating a route that is then subsequently styled/rendered.
             */
            val routeOptions: Map<Key, PathNetwork.RouteOptions>,

            /**
             * responsible for selecting the [AnimatingRoute]s from the full list of options that are built (i.e. the [Key] values above) and then
             * performing any other fiddling with them.
             */
            val animatingRouteSelector: (Map<Key, AnimatingRoute>) -> Map<Key, AnimatingRoute>,

            /**
             * runs AFTER the route selector, and, is the function responsible for styling and sequencing the final [AnimatingRoute]s selected within
             * the previous step (creating the [JourneyLeg]s actually rendered on the map).
             */
            val selectedAnimatingRouteShaper: (Map<Key, AnimatingRoute>) -> Map<Key, JourneyLeg>
    ) {

        // Returns an empty map when the start cannot be resolved; unresolvable targets are dropped
        // and routing continues with the rest.
        fun selectAnimatingRoutes(mapContext: MapContext, locations: Map<LocationId, AnimatingLocation>, from: DestinationProvider, to: List<DestinationProvider>): Map<Key, AnimatingRoute> {

            val fromDestination = from.resolve(locations) ?: return mapOf()
            val toDestinations = to.mapNotNull { it.resolve(locations) }

            // The whole route is marked animating if any single endpoint is animating.
            val animating = fromDestination.isAnimating || toDestinations.any { it.isAnimating }

            val routes = mutableMapOf<Key, AnimatingRoute>()
            for ((key, options) in routeOptions) {
                // A missing path network or a failed search skips only this key, so the result may
                // hold fewer keys than routeOptions.
                val route = mapContext.pathNetwork?.findRoute(fromDestination.destination, toDestinations.map { it.destination }, options) ?: continue
                routes[key] = AnimatingRoute(route, animating)
            }
            return routes

        }

        // The selector must run before the shaper, since the shaper only sees what the selector
        // kept; the resulting keys are discarded.
        fun createRoute(mapContext: MapContext, locations: Map<LocationId, AnimatingLocation>, from: DestinationProvider, to: List<DestinationProvider>): AnimatingJourney {

            val possibleAnimatingRoutes = selectAnimatingRoutes(mapContext, locations, from, to)

            val animatingRoutes = animatingRouteSelector(possibleAnimatingRoutes)

            return AnimatingJourney(selectedAnimatingRouteShaper(animatingRoutes).values)

        }

        companion object {

            /**
             * The default keys its single route by Unit.
             */
            val DEFAULT = create()

            /**
             * The listener gets the Unit route, or null when no route was found.
             */
            fun create(listener: (AnimatingRoute?) -> Unit = { }, animatingRouteShaper: (AnimatingRoute) -> JourneyLeg = { createDefaultRoute(it) }) =
                    JourneyOptions(
                            routeOptions = mapOf(Unit to PathNetwork.RouteOptions()),
                            animatingRouteSelector = {
                                listener(it[Unit])
                                it
                            },
                            selectedAnimatingRouteShaper = {
                                shapeRoutes(animatingRouteShaper, it)
                            }
                    )

            private fun <Key> shapeRoutes(animatingRouteShaper: (AnimatingRoute) -> JourneyLeg, selectedAnimatingRoutes: Map<Key, AnimatingRoute>) =
                    selectedAnimatingRoutes.mapValues {
                        animatingRouteShaper(it.value)
                    }

            private fun createDefaultRoute(animatingRoute: AnimatingRoute): JourneyLeg {
                // Every leg gets a single stroke along the route path.
                return JourneyLeg(animatingRoute, listOf(StrokeStyle(animatingRoute.route.path, 0xFF0066CC.toInt(), 4f)))
            }
        }

    }

}
