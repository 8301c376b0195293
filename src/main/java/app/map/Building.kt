/*
 * Describes a building with a localized name, influence area, influence span and levels, built
 * from JSON by BuildingParser or rebuilt from a Parcel through CREATOR. Its serialized form is the
 * fixed field sequence that writeToParcel and the parcel constructor share.
 */
package app.map

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class Building(val id: String, val name: LocalizedText, val influenceArea: InfluenceArea, val influenceSpan: FrameCondition, val levels: List<Level>): Parcelable {
    class BuildingParser {
        fun fromJson(building: JSONObject): Building {
            // An absent influenceArea falls back to InfluenceArea.Unbounded, and an absent
            // influenceSpan falls back to FrameCondition.Always.
            val influenceArea = building.optJSONObject("influenceArea")?.let { InfluenceArea.parse(it) } ?: InfluenceArea.Unbounded
            // A present influenceSpan is read as a number and wrapped in FrameCondition.Circle;
            // getDouble throws JSONException if the value is not numeric.
            val influenceSpan = if (building.has("influenceSpan")) FrameCondition.Circle(building.getDouble("influenceSpan")) else FrameCondition.Always
            val levels = mutableListOf<Level>()
            // A missing levels array leaves the list empty; every element must be a JSON object,
            // or getJSONObject throws.
            building.optJSONArray("levels")?.let {
                for (levelIndex in 0 until it.length()) {
                    levels.add(Level.fromJson(it.getJSONObject(levelIndex)))
                }
            }
            return Building(
                id = building.getString("id"),
                name = LocalizedText.Factory.fromJson(building, "name"),
                influenceArea = influenceArea,
                influenceSpan = influenceSpan,
                levels = levels
            )
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, influenceArea, influenceSpan,
     * levels. readParcelable returns a nullable value, hence the !! on fields declared non-null.
     * readTypedList fills a temporary ArrayList using Level.CREATOR before toList copies it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable<LocalizedText>(LocalizedText::class.java.classLoader)!!,
        parcel.readParcelable<InfluenceArea>(InfluenceArea::class.java.classLoader)!!,
        parcel.readParcelable<FrameCondition>(FrameCondition::class.java.classLoader)!!,
        ArrayList<Level>().apply { parcel.readTypedList(this, Level.CREATOR) }.toList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(name, flags)
        parcel.writeParcelable(influenceArea, flags)
        parcel.writeParcelable(influenceSpan, flags)
        // Any field added or reordered here must be matched in the parcel constructor, or every
        // later read picks up the wrong slot.
        parcel.writeTypedList(levels)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        val factory = BuildingParser()

        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Building> {
            override fun createFromParcel(parcel: Parcel): Building {
                return Building(parcel)
            }

            override fun newArray(size: Int): Array<Building?> {
                return arrayOfNulls(size)
            }
        }
    }
}
