/*
 * A 2D point in map coordinates with arithmetic against MapVector2, Parcelable support for Android
 * and a JSON reader. Subtracting points gives a vector, and adding a vector gives a point back.
 * toPointInTile converts to a tile's local space by multiplying by the zoom's tiles per axis and
 * subtracting the tile index.
 */
package map.geometry

import android.os.Parcel
import android.os.Parcelable
import app.map.tiles.TileCoordinate
import app.map.texture.zoomScale
import map.vector.MapVector2
import math.vector.Vector3
import org.json.JSONArray
import kotlin.math.sqrt

class MapPoint(val x: Double, val y: Double): Parcelable {

    /**
     * Reads x then y, the order writeToParcel writes them; the two must change together.
     */
    private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble())

    fun plus(other: MapPoint) = MapPoint(
        x + other.x, y + other.y
    )

    fun plusVector(other: MapVector2) = MapPoint(
        x + other.x, y + other.y
    )

    fun minusVector(vector: MapVector2) = MapPoint(
        x - vector.x, y - vector.y
    )

    fun scale(factor: Double) = MapPoint(
        x * factor, y * factor
    )

    fun divide(divisor: Double) = MapPoint(x / divisor, y / divisor)

    operator fun div(divisor: Double) = divide(divisor)

    /**
     * Gives the vector from other to this, e.g. (3, 4) minus (1, 1) is (2, 3).
     */
    operator fun minus(other: MapPoint): MapVector2 = vectorFrom(other)

    fun vectorFrom(other: MapPoint): MapVector2 {
        return MapVector2(
            x - other.x, y - other.y
        )
    }

    fun distanceTo(other: MapPoint): Double {
        val dx = x - other.x
        val dy = y - other.y
        return sqrt(dx * dx + dy * dy)
    }


    /**
     * With a zoomScale of 4 and tile x of 1, map x 0.3 becomes 0.3 × 4 − 1 = 0.2. The arithmetic
     * stays in Double and narrows to Float only after subtracting the tile index, which keeps
     * precision at deep zoom.
     */
    fun toPointInTile(tileIndex: TileCoordinate, terrainZ: Double): Vector3 {
        val tilesPerAxis = tileIndex.zoom.zoomScale
        return Vector3(
            x = (x * tilesPerAxis - tileIndex.x).toFloat(),
            y = (y * tilesPerAxis - tileIndex.y).toFloat(),
            z = terrainZ.toFloat()
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapPoint) return false

        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "MapPoint(x=$x, y=$y)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(x)
        parcel.writeDouble(y)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MapPoint> = object : Parcelable.Creator<MapPoint> {
            override fun createFromParcel(parcel: Parcel): MapPoint {
                return MapPoint(parcel)
            }

            override fun newArray(size: Int): Array<MapPoint?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads indexes 0 and 1 as x and y. JSONArray.getDouble throws JSONException if either is
         * missing or not numeric.
         */
        fun fromJsonArray(coordinate: JSONArray): MapPoint {
            return MapPoint(coordinate.getDouble(0), coordinate.getDouble(1))
        }
    }

}
