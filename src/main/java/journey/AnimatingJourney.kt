package journey

import map.leg.JourneyLeg

/**
 * A journey's legs as routed for one frame.
 */
class AnimatingJourney(val legs: Collection<JourneyLeg>)
