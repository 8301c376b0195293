/*
 * Wraps the property map Dart sends for one annotation. Construction checks that id is present and
 * that latitude and longitude are numbers, and throws otherwise. label and icon are read from the
 * map on every access, and equality and the hash come from the whole map.
 */
package annotations

/**
 * An annotation as Dart sends it: a map with "id", "latitude" and "longitude", and optionally the
 * "label" shown under its icon and the "icon" (a file in the app's assets under annotations/).
 * Built from equal maps, two annotations are equal, so a rebuilt one finds the one on the layer.
 */
class MapLayrAnnotation(val properties: Map<*, *>) {
    val id: Any = requireNotNull(properties["id"]) { "An annotation needs an id: $properties" }
    val latitude: Double = coordinate("latitude")
    val longitude: Double = coordinate("longitude")
    val label: String? get() = properties["label"] as? String
    val icon: String? get() = properties["icon"] as? String

    /**
     * Any Number is accepted, so an Int 52 becomes 52.0, while a string "52" throws
     * IllegalArgumentException.
     */
    private fun coordinate(key: String): Double =
        (properties[key] as? Number)?.toDouble() ?: throw IllegalArgumentException("An annotation needs a number $key: $properties")

    override fun equals(other: Any?) = this === other || other is MapLayrAnnotation && properties == other.properties

    override fun hashCode() = properties.hashCode()

    override fun toString() = "MapLayrAnnotation($properties)"
}
