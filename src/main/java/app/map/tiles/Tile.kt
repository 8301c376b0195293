/*
 * Generic over the layer type, so the same holder serves Tile<GlTexture> and other loaded forms.
 */
package app.map.tiles

/**
 * The four layers of one tile; a missing layer is null.
 */
data class Tile<T>(
    val color: T? = null,
    val reflection: T? = null,
    val normal: T? = null,
    val lighting: T? = null
) {
    /**
     * True when at least one of the four layers is present.
     */
    val hasValue: Boolean
        get() = color != null || reflection != null || normal != null || lighting != null
}
