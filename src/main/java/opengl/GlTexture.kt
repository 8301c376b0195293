/*
 * Holds a texture name and, when the object is finalized, passes that name to
 * TileTextureRegistry.deleteTexture.
 */
package opengl

import app.tiles.TileTextureRegistry

/**
 * A texture made on the tile texture thread's context. Caches hold it softly; once it is collected
 * its name goes back to that thread to be deleted.
 */
class GlTexture(val id: Int) {
    protected fun finalize() {
        TileTextureRegistry.deleteTexture(id)
    }
}
