/*
 * Names a point either directly as a GeographicCoordinate or indirectly through a LocationId that
 * is looked up when resolved. The companion's extensions must be brought into scope, for example
 * with with(CoordinateSource) as DestinationProvider.resolve does.
 */
package map.geometry

sealed interface CoordinateSource {


    companion object {
        /**
         * Returns the id only in the indirect case; a literal coordinate gives null.
         */
        fun CoordinateSource.asMapLocation(): LocationId? = when (this) {
            is LocationId -> this
            is GeographicCoordinate -> null
        }

        /**
         * A literal coordinate never animates. A LocationId missing from locations yields null
         * rather than a fallback position, so callers must handle an unresolved source.
         */
        fun CoordinateSource.toAnimatingCoordinate(locations: Map<LocationId, AnimatingLocation>): AnimatingGeographicCoordinate? =
            when (this) {
                is GeographicCoordinate -> AnimatingGeographicCoordinate(
                    geographicCoordinate = this,
                    isAnimating = false
                )

                is LocationId -> locations[this]?.let { animatingLocation ->
                    AnimatingGeographicCoordinate(
                        geographicCoordinate = animatingLocation.location.geographicCoordinate,
                        isAnimating = animatingLocation.isAnimating
                    )
                }
            }
    }

}
