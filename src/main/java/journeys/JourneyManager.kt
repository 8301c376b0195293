/*
 * Keeps the shown journeys in an observable set and caches their routes. addJourney and
 * clearJourneys replace that set, and getLocationIds derives from it the tracked locations the
 * journeys touch. visibleJourneys routes every journey again only when the map context, the set or
 * the location states differ from the previous call's; otherwise it returns the cached routes
 * unchanged.
 */
package journeys

import app.livedata.LiveData
import app.livedata.MutableLiveData
import app.livedata.map
import app.map.MapContext
import journey.AnimatingJourney
import journey.Journey
import map.geometry.AnimatingLocation
import map.geometry.CoordinateSource.Companion.asMapLocation
import map.geometry.LocationId

/**
 * Holds the journeys a map view shows and routes them per frame.
 */
class JourneyManager {

    private val journeysState = MutableLiveData<Set<Journey>>(emptySet())

    val journeys: LiveData<Set<Journey>> = journeysState

    /** The tracked locations that the journeys start or end at, whose states the frames need. */
    fun getLocationIds(): LiveData<Set<LocationId>> = journeys.map { journeys ->
        journeys.flatMap { listOf(it.from) + it.to }.mapNotNullTo(mutableSetOf()) { it.coordinate.asMapLocation() }
    }

    fun addJourney(journey: Journey) {
        // A new set is assigned rather than the old one changed, so the LiveData gets a fresh
        // value. A journey equal to one already held is not added twice.
        journeysState.value = journeysState.value + journey
    }

    fun clearJourneys() {
        journeysState.value = emptySet()
    }

    private var routedFor: Triple<MapContext, Set<Journey>, Map<LocationId, AnimatingLocation>>? = null
    private var routed: Map<Journey, AnimatingJourney> = emptyMap()

    /**
     * Each journey's route at these locations. A path search runs only when the map, the journeys
     * or the locations differ from the last call's.
     */
    fun visibleJourneys(mapContext: MapContext, locations: Map<LocationId, AnimatingLocation>): Map<Journey, AnimatingJourney> {
        val inputs = Triple(mapContext, journeysState.value, locations)
        // Triple equality compares its parts with equals, so a locations map with equal contents
        // counts as unchanged and skips the search.
        if (inputs != routedFor) {
            routed = inputs.second.associateWith { it.createRoute(mapContext, locations) }
            routedFor = inputs
        }
        return routed
    }
}
