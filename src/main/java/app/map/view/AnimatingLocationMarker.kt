package app.map.view

import map.geometry.Location2

/**
 * Location and Animation Mode for Map Marker.
 */
internal data class AnimatingLocationMarker (
    val location: Location2,
    val isAnimating: Boolean
)
