/*
 * Parses the manifest eagerly: every property is read once in the constructor, so a bad manifest
 * fails when the parser is built, not on first use. Required keys go through getX and throw, while
 * optional sections go through optX and come out null or empty. Nested classes such as Tiles,
 * Bounds and Textures each take their own sub-object and read it the same way, so one malformed
 * section fails the whole parse.
 */
package app.map

import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Reads a bundle's manifest.json. A missing required key or a wrong type throws JSONException,
 * and an id or version that is not a UUID throws IllegalArgumentException.
 */
class ManifestParser @Throws(JSONException::class, IllegalArgumentException::class) constructor(manifest: JSONObject) {

    /**
     * UUID.fromString throws IllegalArgumentException for text not in UUID form, which is why the
     * constructor declares it.
     */
    val id: UUID = UUID.fromString(manifest.getString("id"))
    val version: UUID = UUID.fromString(manifest.getString("version"))
    val tiles = Tiles(manifest.getJSONObject("tiles"))
    val bounds = Bounds(manifest.getJSONObject("bounds"))
    val textures = Textures(manifest.getJSONObject("textures"))
    /**
     * A missing appearance, or one that isn't an object, gives null instead of throwing.
     */
    val appearance = manifest.optJSONObject("appearance")?.let { Appearance(it) }
    /**
     * LinkedHashSet keeps the manifest's building order and drops buildings that Building's
     * equality treats as the same; with no array the set is empty.
     */
    val buildings: Set<Building> = manifest.optJSONArray("buildings")?.let { array ->
        (0 until array.length()).mapTo(LinkedHashSet()) { Building.factory.fromJson(array.getJSONObject(it)) }
    } ?: emptySet()

    /**
     * Returns the same UUID as version.
     */
    fun getVersionId(): UUID = version

    /**
     * The tile range at zoom, inclusive, and the zoom levels of the root grid and the finest tiles.
     */
    class Tiles(json: JSONObject) {
        val zoom = json.getInt("zoom")
        val x = json.getInt("x")
        val y = json.getInt("y")
        val width = json.getInt("width")
        val height = json.getInt("height")
        val rootZoom = json.getInt("rootZoom")
        val maxZoom = json.getInt("maxZoom")
    }

    /**
     * Origin and size in the projection's unit square.
     */
    class Bounds(json: JSONObject) {
        val x = json.getDouble("x")
        val y = json.getDouble("y")
        val width = json.getDouble("width")
        val height = json.getDouble("height")
    }

    /**
     * backgroundColor is a colour text such as "#d8e4c8"; path is relative to the bundle root,
     * with {x}, {y} and {z} standing for the tile index.
     */
    class Textures(json: JSONObject) {
        /**
         * Color.parseColor throws IllegalArgumentException for colour text it can't read, so an
         * unknown colour fails the whole manifest.
         */
        val backgroundColor = Color.parseColor(json.getString("backgroundColor"))
        /**
         * Read as a double, then narrowed to float.
         */
        val tileSize = json.getDouble("tileSize").toFloat()
        val path: String = json.getString("path")
        val formatCode: String = json.getString("formatCode")
        /**
         * Only present when the manifest has an auxiliary object; otherwise null.
         */
        val auxiliary = json.optJSONObject("auxiliary")?.let { Auxiliary(it) }

        class Auxiliary(json: JSONObject) {
            /**
             * Once auxiliary is present, terrains is required, and each entry must be an object
             * with both id and path.
             */
            val terrains = json.getJSONArray("terrains").let { array ->
                (0 until array.length()).map { AuxiliaryTerrain(array.getJSONObject(it)) }
            }
        }

        class AuxiliaryTerrain(json: JSONObject) {
            val id: String = json.getString("id")
            val path: String = json.getString("path")
        }
    }

    /**
     * Each variant is an object under its own key, e.g. {"fixed": {"value": 0.5}}.
     */
    class Appearance(json: JSONObject) {
        /**
         * Matched against the enum names exactly, so a missing or unrecognised name gives null
         * rather than throwing.
         */
        val toneMapping = ToneMapping.entries.firstOrNull { it.name == json.optString("toneMapping") }
        /**
         * Both the colour transformation and the lights settings are optional; an absent object
         * gives null.
         */
        val colorTransformation = json.optJSONObject("colorTransformation")?.let { ColorTransformation.parse(it) }
        val lights = json.optJSONObject("lights")?.let { Lights.parse(it) }

        enum class ToneMapping { DayToNight }

        sealed class ColorTransformation {
            class Fixed(val value: Double) : ColorTransformation()
            class Animated(val start: Double, val end: Double) : ColorTransformation()
            class TimeOfDay(val start: Double, val middle: Double, val end: Double, val timeZone: String) : ColorTransformation()

            companion object {
                fun parse(json: JSONObject): ColorTransformation {
                    // Variants are tried in the order fixed, animated, timeOfDay, and the first
                    // key present wins; an object holding both fixed and animated is read as
                    // Fixed.
                    json.optJSONObject("fixed")?.let { return Fixed(it.getDouble("value")) }
                    json.optJSONObject("animated")?.let { return Animated(it.getDouble("start"), it.getDouble("end")) }
                    // With neither fixed nor animated present, timeOfDay is required, and its
                    // absence throws JSONException.
                    val timeOfDay = json.getJSONObject("timeOfDay")
                    return TimeOfDay(timeOfDay.getDouble("start"), timeOfDay.getDouble("middle"),
                        timeOfDay.getDouble("end"), timeOfDay.getString("timeZone"))
                }
            }
        }

        sealed class Lights {
            class PhaseRange(val lower: Double, val upper: Double) : Lights()
            class Fixed(val value: Double) : Lights()

            companion object {
                fun parse(json: JSONObject): Lights {
                    // Fixed wins over phaseRange. Without fixed, phaseRange must be present, or
                    // JSONException is thrown.
                    json.optJSONObject("fixed")?.let { return Fixed(it.getDouble("value")) }
                    val phaseRange = json.getJSONObject("phaseRange")
                    return PhaseRange(phaseRange.getDouble("lower"), phaseRange.getDouble("upper"))
                }
            }
        }
    }
}
