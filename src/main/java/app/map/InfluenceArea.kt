/*
 * Decides whether the camera's lateral position in a frame context lies inside an area: a circle,
 * an axis-aligned rectangle, or an unbounded area that contains every position. Each variant is
 * Parcelable and reads its fields back in the order writeToParcel wrote them. Circles and
 * rectangles can also be built from JSON, where the key of a nested object names the shape. The
 * top-level parse returns null for any other shape, so it never produces Unbounded.
 */
package app.map

import android.os.Parcel
import android.os.Parcelable
import app.map.frame.MapViewFrameContext
import map.geometry.MapPoint
import map.vector.MapVector2
import org.json.JSONException
import org.json.JSONObject

sealed class InfluenceArea : Parcelable {
    abstract fun contains(mapViewFrameContext: MapViewFrameContext): Boolean

    data class Circle(
        val centre: MapPoint,
        val radius: Double
    ) : InfluenceArea() {
        /**
         * The test is inclusive, so a camera exactly radius away from centre counts as inside.
         */
        override fun contains(mapViewFrameContext: MapViewFrameContext): Boolean
            = mapViewFrameContext.cameraPosition.lateralPosition.distanceTo(centre) <= radius

        /**
         * Reads centre and then radius, matching the order in writeToParcel; changing the order on
         * only one side would misread the parcel.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable<Parcelable>(MapPoint::class.java.classLoader) as MapPoint,
            parcel.readDouble()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(centre, flags)
            parcel.writeDouble(radius)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Circle> {
                override fun createFromParcel(parcel: Parcel): Circle = Circle(parcel)
                override fun newArray(size: Int): Array<Circle?> = arrayOfNulls(size)
            }

            @Throws(JSONException::class)
            fun parse(circle: JSONObject): Circle {
                // Expects {"center": [x, y], "radius": r}; a missing key or a non-numeric entry
                // throws JSONException.
                val center = circle.getJSONArray("center")
                return Circle(
                    MapPoint(
                        center.getDouble(0),
                        center.getDouble(1)
                    ),
                    circle.getDouble("radius")
                )
            }
        }
    }

    data class Rectangle(
        val origin: MapPoint,
        val size: MapVector2
    ) : InfluenceArea() {
        /**
         * Every edge is inclusive and origin is the minimum corner. With origin (0, 0) and size
         * (10, 5), the point (10, 5) is inside and (10.1, 0) is not.
         */
        override fun contains(mapViewFrameContext: MapViewFrameContext): Boolean
                = mapViewFrameContext.cameraPosition.lateralPosition.x >= origin.x
                && mapViewFrameContext.cameraPosition.lateralPosition.x <= origin.x + size.x
                && mapViewFrameContext.cameraPosition.lateralPosition.y >= origin.y
                && mapViewFrameContext.cameraPosition.lateralPosition.y <= origin.y + size.y

        private constructor(parcel: Parcel) : this(
            parcel.readParcelable<Parcelable>(MapPoint::class.java.classLoader) as MapPoint,
            parcel.readParcelable<Parcelable>(MapVector2::class.java.classLoader) as MapVector2
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(origin, flags)
            parcel.writeParcelable(size, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Rectangle> {
                override fun createFromParcel(parcel: Parcel): Rectangle = Rectangle(parcel)
                override fun newArray(size: Int): Array<Rectangle?> = arrayOfNulls(size)
            }

            @Throws(JSONException::class)
            fun parse(rectangle: JSONObject): Rectangle {
                // Expects {"origin": [x, y], "size": [w, h]}, with each pair read by position in
                // the same way as the circle's centre.
                val origin = rectangle.getJSONArray("origin")
                val size = rectangle.getJSONArray("size")
                return Rectangle(
                    MapPoint(
                        origin.getDouble(0),
                        origin.getDouble(1)
                    ),
                    MapVector2(
                        size.getDouble(0),
                        size.getDouble(1)
                    )
                )
            }
        }
    }

    /**
     * Writes nothing to the parcel, and its CREATOR returns the same singleton, so the object
     * keeps its identity through parcelling.
     */
    object Unbounded : InfluenceArea() {
        override fun contains(mapViewFrameContext: MapViewFrameContext): Boolean = true
        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {}
        @JvmField val CREATOR = object : Parcelable.Creator<InfluenceArea> {
            override fun createFromParcel(parcel: Parcel): Unbounded = Unbounded
            override fun newArray(size: Int): Array<Unbounded?> = arrayOfNulls(size)
        }
    }

    companion object {
        // Returns null when the JSON describes neither a circle nor a rectangle.
        @Throws(JSONException::class)
        fun parse(influenceAreaJson: JSONObject): InfluenceArea? {
            // Checks circle before rectangle, so an object holding both keys parses as a circle.
            // optJSONObject gives null when a key is absent or does not hold an object.
            influenceAreaJson.optJSONObject("circle")?.let { return Circle.parse(it) }
            influenceAreaJson.optJSONObject("rectangle")?.let { return Rectangle.parse(it) }
            return null
        }
    }
}
