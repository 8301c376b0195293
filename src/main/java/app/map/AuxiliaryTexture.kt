/*
 * Holds an auxiliary texture layer and parses one from a JSON object through a shared, stateless
 * parser exposed as factory.
 */
package app.map

import org.json.JSONObject

data class AuxiliaryTexture(val id: String, val path: String, val effects: Effects?) {
    class AuxiliaryTextureParser {
        fun fromJson(layer: JSONObject): AuxiliaryTexture {
            val textureId = layer.getString("id")
            val texturePath = layer.getString("path")
            // optJSONArray yields null when effects is missing or not an array, leaving effects
            // null.
            val effects = layer.optJSONArray("effects")?.let { Effects.fromJson(it) }
            return AuxiliaryTexture(textureId, texturePath, effects)
        }
    }

    companion object {
        val factory = AuxiliaryTextureParser()
    }
}
