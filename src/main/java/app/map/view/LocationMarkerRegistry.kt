package app.map.view

import app.livedata.LiveData
import app.livedata.MutableLiveData
import app.livedata.map
import map.geometry.AnimatingLocation
import map.geometry.LocationId

/**
 * Manages location/animation mode markers for the map.
 */
internal class LocationMarkerRegistry {

  /**
   * Markers are kept in a set, so adding an equal marker (same locationProvider) stores it only
   * once.
   */
  private val markers = MutableLiveData<Set<LocationMarker>>(emptySet())
  /**
   * Only this read-only view is exposed, so markers can change only through addMarker().
   */
  private val markersView: LiveData<Set<LocationMarker>> = markers

  /**
   * Get locations for markers, with IDs.
   */
  val locationIds: LiveData<Set<LocationId>> = markersView.map { markers ->
      markers.mapNotNullTo(mutableSetOf()) { it.markerId }
    }

  /**
   * Add a location marker.
   */
  fun addMarker(locationMarker: LocationMarker) {
    // A new set is assigned instead of mutating the old one, so observers receive a changed value.
    markers.value = markers.value + locationMarker
  }

  /**
   * Animates all markers and returns the resulting AnimatingLocationMarkers.
   */
  fun computeAnimatingMarkers(animatingLocations: Map<LocationId, AnimatingLocation>):
    List<AnimatingLocationMarker> =
      // Animate all markers' locations
      markers.value
        // Find all markers that need animating
        // and compute their marker info for rendering
        .mapNotNull { marker ->
          marker
            .resolveLocation(animatingLocations)
            ?.let { AnimatingLocationMarker(it.location, it.isAnimating) }
        }

  /**
   * All markers.
   */
  val markersState: LiveData<Set<LocationMarker>>
    get() = markersView
}
