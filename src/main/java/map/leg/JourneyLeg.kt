package map.leg

import app.routing.AnimatingRoute
import map.shape.StrokeStyle

/**
 * One routed part of a journey and the strokes it is drawn with.
 */
data class JourneyLeg(val animatingRoute: AnimatingRoute, val strokeStyles: List<StrokeStyle>)
