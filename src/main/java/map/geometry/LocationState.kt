package map.geometry

/**
 * Where a tracked location stands on the current map.
 */
sealed interface LocationState {
    /** No map is loaded to place the location on. */
    object NoMapContext : LocationState

    /** The location lies outside the map's bounds. */
    object OutOfBounds : LocationState
}
