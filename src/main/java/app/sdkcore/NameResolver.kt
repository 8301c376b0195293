/*
 * Contract for turning one name string into a mapped name.
 */
package app.sdkcore

internal interface NameResolver {
    fun mapName(name: String): String
}
