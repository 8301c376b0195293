package app.map.view

import map.geometry.AnimatingLocation
import map.geometry.LocationId
import map.geometry.LocationSource

/**
 * Declaring a location source to animate a marker about.
 */
internal data class LocationMarker(val locationProvider: LocationSource) {
  /**
   * This is computed once at construction. A null id leaves the marker out of the registry's
   * locationIds.
   */
  val markerId: LocationId? = with(LocationSource) { locationProvider.asMapLocation() }

  /**
   * Resolve an [AnimatingLocation] from this marker
   * @param animatingLocations Mapped locations for locationProvider
   */
  fun resolveLocation(animatingLocations: Map<LocationId, AnimatingLocation>): AnimatingLocation? {
    // A null result means no location resolves for this provider, and the registry then skips the
    // marker.
    return with(LocationSource) { locationProvider.toAnimatingLocation(animatingLocations) }
  }
}
