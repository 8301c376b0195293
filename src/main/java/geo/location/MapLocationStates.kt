/*
 * Turns registered location streams into per-ID map states, and those states into time-based
 * animations. locationStates joins the requested IDs with LocationRegistry and classifies each
 * location against the current MapContext. animations keeps one animation per visible Location and
 * chains each new position from the previous animation for that ID. A permanent subscription keeps
 * that stateful mapping running, and locationsAt samples the current animations at a given time.
 */
package geo.location

import app.livedata.LiveData
import app.livedata.Observer
import app.livedata.combineAll
import app.livedata.flatten
import app.livedata.map
import app.livedata.zip
import app.map.MapContext
import app.map.bounds.Tween
import app.map.texture.angleDelta
import map.geometry.AnimatingLocation
import map.geometry.GeographicCoordinate
import map.geometry.Location
import map.geometry.LocationId
import map.geometry.LocationState
import map.geometry.MapLocatable

class MapLocationStates(
    mapContextLiveData: LiveData<MapContext?>,
    locationIds: LiveData<Set<LocationId>>
) {

    /**
     * Gives a position for any timestamp the caller passes to locationAt.
     */
    sealed class LocationAnimation {
        abstract fun locationAt(time: Long): AnimatingLocation

        /**
         * A fixed location that reports isAnimating as false at every time.
         */
        class StaticAnimation(location: Location) : LocationAnimation() {
            val animatingLocation = AnimatingLocation(location, false)
            override fun locationAt(time: Long) = animatingLocation
        }

        /**
         * Moves from startLocation to endLocation along a linear Tween that begins at startTime,
         * interpolating each field separately.
         */
        class LinearAnimation(
            startTime: Long,
            val startLocation: Location,
            val endLocation: Location
        ) : LocationAnimation() {
            private val interpolator =
                Tween(startTime, 0.1, Tween.Easing.Linear)

            override fun locationAt(time: Long): AnimatingLocation {
                // At progress 0.5, a longitude going from 10 to 20 becomes 10 + 10 × 0.5 = 15.
                // Latitude and both accuracies blend the same way, while bearing adds angleDelta
                // of the two bearings scaled by progress.
                val progress = interpolator.easedProgress(time)
                val location = Location(
                    GeographicCoordinate(
                        longitude = startLocation.geographicCoordinate.longitude + (endLocation.geographicCoordinate.longitude - startLocation.geographicCoordinate.longitude) * progress,
                        latitude = startLocation.geographicCoordinate.latitude + (endLocation.geographicCoordinate.latitude - startLocation.geographicCoordinate.latitude) * progress
                    ),
                    geographicAccuracy = startLocation.geographicAccuracy + (endLocation.geographicAccuracy - startLocation.geographicAccuracy) * progress,
                    bearing = startLocation.bearing + angleDelta(
                        startLocation.bearing,
                        endLocation.bearing
                    ) * progress,
                    bearingAccuracyDegrees = startLocation.bearingAccuracyDegrees + (endLocation.bearingAccuracyDegrees - startLocation.bearingAccuracyDegrees) * progress
                )
                return AnimatingLocation(location, !interpolator.isFinished(time))
            }
        }

        /**
         * Continues from wherever existing is at the moment this animation is first queried, and
         * ends at end.
         */
        class ChainedAnimation(
            private val existing: LocationAnimation,
            private val end: Location
        ) : LocationAnimation() {
            /**
             * Holds the animation chosen on the first query, so later queries keep the same start
             * time and start point.
             */
            private var cached: LocationAnimation? = null
            override fun locationAt(time: Long): AnimatingLocation {
                // Chosen on the first query: stay put if the previous animation already rests
                // at the target, otherwise animate from its current position.
                val animation = cached ?: run {
                    val existingLocation = existing.locationAt(time)
                    // Uses Location equality. If existing is still animating, a new linear leg
                    // starts even when its current point already equals end.
                    val animation = if (existingLocation.location == end && !existingLocation.isAnimating) {
                        StaticAnimation(end)
                    } else {
                        LinearAnimation(
                            startTime = time,
                            startLocation = existing.locationAt(time).location,
                            endLocation = end
                        )
                    }
                    cached = animation
                    animation
                }
                return animation.locationAt(time)
            }
        }
    }

    val mapContext = mapContextLiveData
    /**
     * Requested IDs are zipped with the registry map. combineAll and flatten then turn the per-ID
     * LiveData into a single map of values.
     */
    val locationStates: LiveData<Map<LocationId, LocationState>> =
        locationIds.zip(LocationRegistry.getLocations()).map { (ids, locations) ->
            ids.associateWith {
                // Every requested ID must already have been added through
                // LocationRegistry.addLocation; otherwise the mapping throws
                // IllegalStateException.
                locations[it]
                    ?: throw IllegalStateException("Location ID: $it has not been added to the Global Location Manager")
            }.combineAll()
        }.flatten().zip(mapContext).map { (locations, mapContext) ->
        locations.map { (id, locatable) ->
            id to when (locatable) {
                is MapLocatable.Hidden -> MapLocatable.Hidden
                is MapLocatable.Unavailable -> MapLocatable.Unavailable
                is Location -> {
                    // Only Location values are checked here. Hidden and Unavailable pass through
                    // unchanged whether or not a MapContext exists.
                    when {
                        mapContext == null -> LocationState.NoMapContext
                        // A position outside the context's coordinate bounds becomes OutOfBounds.
                        !isWithinBounds(
                            mapContext,
                            locatable.geographicCoordinate
                        ) -> LocationState.OutOfBounds

                        else -> locatable
                    }
                }
            }
        }.associate {
            it
        }
    }

    val animations =
        locationStates.map<Map<LocationId, LocationAnimation>, Map<LocationId, LocationState>>(object :
            Function1<Map<LocationId, LocationState>, Map<LocationId, LocationAnimation>> {
            // Last animation per location, so a new position animates on from the current one.
            private val animations = mutableMapOf<LocationId, LocationAnimation>()

            // States that are not a Location are dropped from the result, but their last animation
            // stays in the map. A later Location for the same ID therefore chains from that
            // animation.
            override fun invoke(locations: Map<LocationId, LocationState>) =
                locations.mapNotNull { (locationId, location) ->
                    when (location) {
                        is Location -> {
                            val existing = animations[locationId]

                            // The first Location seen for an ID starts as a static animation.
                            // After that, each new Location wraps the previous animation in a
                            // ChainedAnimation.
                            val animation = existing?.let {
                                LocationAnimation.ChainedAnimation(
                                    it,
                                    location
                                )
                            }
                                ?: LocationAnimation.StaticAnimation(
                                    location
                                )

                            animations[locationId] = animation
                            locationId to animation
                        }

                        else -> null
                    }
                }.associate { it }
        })

    // Kept observed, so the animations are made once per change of locationStates, not anew on
    // every read of animations.value.
    private val animationsObserver = Observer.fromClosure<Map<LocationId, LocationAnimation>> { }
    private val animationsObservation = animations.subscribe(animationsObserver)

    /**
     * An inclusive test in projected space that treats topLeft as the minimum and bottomRight as
     * the maximum on both axes. With x bounds of 0 to 100, x = 100 is inside and x = 100.5 is
     * outside.
     */
    private fun isWithinBounds(mapContext: MapContext, coordinate: GeographicCoordinate) =
        mapContext.mapProjection.project(coordinate).let { point ->
            point.x >= mapContext.coordinateBounds.topLeft.x
                    && point.x <= mapContext.coordinateBounds.bottomRight.x
                    && point.y >= mapContext.coordinateBounds.topLeft.y
                    && point.y <= mapContext.coordinateBounds.bottomRight.y
        }

    /**
     * Only IDs whose latest state is a Location appear in the result. The first call also fixes
     * the start of any ChainedAnimation that has not yet been queried.
     */
    fun locationsAt(time: Long): Map<LocationId, AnimatingLocation> {
        return animations.value
            .map { (locationId, animation) ->
                locationId to animation.locationAt(time)
            }.associate { it }
    }
}
