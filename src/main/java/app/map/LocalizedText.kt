/*
 * Models text that is either a map of string variants or a single plain string, built from a JSON
 * field and passed between Android components as a Parcelable. The factory picks the subclass by
 * the field's JSON type. Each subclass reads its parcel form in the same order it writes it.
 */
package app.map

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

sealed class LocalizedText: Parcelable {

    /**
     * Reads a field that holds either an object of variants or a plain string.
     */
    companion object Factory {
        @Throws(JSONException::class)
        fun fromJson(jsonValue: JSONObject, paramName: String): LocalizedText {
            // optJSONObject yields null when the field is absent or is not an object. So
            // {"t":{"en":"Hi"}} becomes Localized and {"t":"Hi"} becomes Unlocalized; if the field
            // is absent altogether, getString throws JSONException.
            return jsonValue.optJSONObject(paramName).let {it ->
                it?.let {
                    Localized(it)
                } ?: Unlocalized(jsonValue.getString(paramName))
            }
        }
    }

    data class Localized(
        val variants: Map<String, String>
    ) : LocalizedText() {

        /**
         * Reads back the map that writeToParcel wrote; the read has to mirror that write because a
         * parcel carries no field names.
         */
        constructor(parcel: Parcel) : this(mutableMapOf<String, String>(). apply {
            parcel.readMap(this, String::class.java.classLoader)
        })

        @Throws(JSONException::class)
        constructor(jsonObject: JSONObject) : this(mutableMapOf<String, String>().apply {
            for (key in jsonObject.keys()) {
                put(key, jsonObject.getString(key))
            }
        })

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeMap(variants)
        }

        companion object CREATOR : Parcelable.Creator<Localized> {
            override fun createFromParcel(parcel: Parcel): Localized? {
                return Localized(parcel)
            }

            override fun newArray(size: Int): Array<Localized?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class Unlocalized(
        val value : String
    ) : LocalizedText() {

        constructor(parcel: Parcel) : this(parcel.readString()!!)

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(value)
        }

        companion object CREATOR : Parcelable.Creator<Unlocalized> {
            override fun createFromParcel(parcel: Parcel): Unlocalized? {
                return Unlocalized(parcel)
            }

            override fun newArray(size: Int): Array<Unlocalized?> {
                return arrayOfNulls(size)
            }
        }

    }


}
