/*
 * Same direct-or-by-id split as CoordinateSource, but over whole Location values. A Location
 * resolves to itself as not animating, while an id returns its map entry, or null when absent.
 */
package map.geometry

sealed interface LocationSource {

    companion object {
        fun LocationSource.asMapLocation(): LocationId? = when (this) {
            is LocationId -> this
            is Location -> null
        }

        fun LocationSource.toAnimatingLocation(locations: Map<LocationId, AnimatingLocation>): AnimatingLocation? {
            return when (this) {
                is Location -> AnimatingLocation(this, false)
                is LocationId -> locations[this]
            }
        }
    }
}
