/*
 * Generic rectangle given by its top-left and bottom-right corners.
 */
package app.map

data class CoordinateBounds<T>(val topLeft: T, val bottomRight: T)
