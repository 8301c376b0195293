/*
 * Generic pair of a minimum and a maximum value of type T.
 */
package app.map

data class Bounds<T>(val minimum: T, val maximum: T)
