package app.map.view

import map.geometry.Location

/**
 * Location and Animation Mode for Map Marker.
 */
internal data class AnimatingLocationMarker (
    val location: Location,
    val isAnimating: Boolean
)
