package map.geometry

/**
 * What a location source reports: a [Location], or why there is none.
 */
sealed interface MapLocatable : LocationState {
    /** The location is known but not to be shown. */
    object Hidden : MapLocatable

    /** No location is known, e.g. without a fix or permission. */
    object Unavailable : MapLocatable
}
