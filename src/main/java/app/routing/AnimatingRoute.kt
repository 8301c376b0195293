/*
 * Pairs a route with a boolean that says whether it is animating.
 */
package app.routing

data class AnimatingRoute(val route: Route, val isAnimating: Boolean)
