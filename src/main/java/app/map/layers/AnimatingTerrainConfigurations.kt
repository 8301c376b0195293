/*
 * Pairs a set of terrain configurations with a flag saying whether they are mid-animation. Two
 * instances are equal only when both the configurations and the flag match.
 */
package app.map.layers

class AnimatingTerrainConfigurations(val terrainConfigurations: TerrainConfigurations,
                                     val isAnimating: Boolean) {
    /**
     * @inheritdoc
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimatingTerrainConfigurations) return false

        if (terrainConfigurations != other.terrainConfigurations) return false
        if (isAnimating != other.isAnimating) return false

        return true
    }

    /**
     * @inheritdoc
     */
    override fun hashCode(): Int {
        var result = terrainConfigurations.hashCode()
        // Mixes the two field hashes with the usual factor 31, so instances that are equal under
        // equals also get the same hash.
        result = 31 * result + isAnimating.hashCode()
        return result
    }

    /**
     * @inheritdoc
     */
    override fun toString(): String {
        return "AnimatingTerrainConfigurations(terrainConfigurations=$terrainConfigurations, isAnimating=$isAnimating)"
    }


}
