/*
 * Describes one map level: an id, localized full and short names, a level number and the terrain
 * it shows. It can be built from a JSON object or restored from a Parcel, and the Parcel write and
 * read sides must list the fields in the same order.
 */
package app.map

import android.os.Parcel
import android.os.Parcelable
import app.map.layers.TerrainId
import app.map.layers.TerrainId.AuxiliaryTerrainId
import app.map.layers.TerrainId.NoTerrainId
import app.map.texture.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

data class Level(
    val id: String,
    val name: LocalizedText,
    val abbreviatedName: LocalizedText,
    val levelNumber: Int,
    val terrainId: TerrainId
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the private constructor exactly; swapping two writes would
     * misread every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(name, flags)
        dest.writeParcelable(abbreviatedName,flags)
        dest.writeInt(levelNumber)
        dest.writeParcelable(terrainId, flags)
    }

    companion object CREATOR : Parcelable.Creator<Level> {
        override fun createFromParcel(parcel: Parcel ): Level {
            return Level(parcel)
        }

        override fun newArray(size: Int): Array<Level?> {
            return arrayOfNulls(size)
        }

        /**
         * The level number comes from the "floorNumber" key. Missing id, name or floorNumber throw
         * JSONException, while a missing auxiliaryTextures string falls back to NoTerrainId.
         */
        @Throws(JSONException::class)
        fun fromJson(level: JSONObject): Level = Level(
            id = level.getString("id"),
            name = LocalizedText.Factory.fromJson(level, "name"),
            abbreviatedName = LocalizedText.Factory.fromJson(
                level,
                "abbreviatedName"
            ),
            levelNumber = level.getInt("floorNumber"),
            terrainId = level.getStringOrNull("auxiliaryTextures")?.let {
                AuxiliaryTerrainId(
                    it
                )
            } ?: NoTerrainId
        )
    }

    /**
     * The !! and casts throw if the Parcel holds null where a value was written, so both sides
     * must stay in step.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable<LocalizedText>(LocalizedText::class.java.classLoader) as LocalizedText,
        parcel.readParcelable<LocalizedText>(LocalizedText::class.java.classLoader) as LocalizedText,
        parcel.readInt(),
        parcel.readParcelable<TerrainId>(TerrainId::class.java.classLoader) as TerrainId
    )
}
