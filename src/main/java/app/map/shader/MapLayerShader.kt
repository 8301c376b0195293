/*
 * Builds the map layer program from two asset shaders. The position and texCoord attributes and
 * the layerTexture sampler are looked up once, at construction.
 */
package app.map.shader

import android.content.Context
import app.gfx.shader.GlProgram

/**
 * Draws a texture over the whole viewport.
 */
class MapLayerShader(context: Context) : GlProgram(context, "shaders/maplayer.vert", "shaders/maplayer.frag") {
    val positionLocation = attribute("position")
    val texCoordLocation = attribute("texCoord")
    val textureLocation = uniform("layerTexture")
}
