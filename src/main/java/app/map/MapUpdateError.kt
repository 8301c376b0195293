/*
 * Pairs an optional response code with an optional message; either may be null.
 */
package app.map

data class MapUpdateError(
    val responseCode: Int?,
    val message: String?
)
