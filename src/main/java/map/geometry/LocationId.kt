package map.geometry

/**
 * Names a tracked location, whose states LocationRegistry holds. Equality is identity, so each
 * instance stands for its own location.
 */
open class LocationId : CoordinateSource, LocationSource
