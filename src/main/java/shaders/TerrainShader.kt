/*
 * Builds the terrain program from its vertex and fragment shader paths and keeps each attribute
 * and uniform location in a field. Drawing code can then set inputs through these fields instead
 * of by name.
 */
package shaders

import android.content.Context
import app.gfx.shader.GlProgram

/**
 * Terrain tiles: a unit quad placed by the tile transform, coloured by the tile's textures, the
 * terrain's mix colour and the palette, and lit by its lighting texture.
 */
class TerrainShader(context: Context) : GlProgram(context, "shaders/terrain.vert", "shaders/terrain.frag") {
    /**
     * These initialisers run in declaration order after GlProgram's constructor has finished,
     * because Kotlin completes superclass construction before subclass property initialisers. The
     * names must match those in terrain.vert and terrain.frag.
     */
    val positionLocation = attribute("position")
    val texCoordLocation = attribute("texCoord")
    val offsetLocation = uniform("offset")
    val scaleLocation = uniform("scale")
    val elevationLocation = uniform("elevation")
    val viewProjectionMatrixLocation = uniform("viewProjection")
    val viewMatrixInverseLocation = uniform("viewInverse")
    val tileUvTransformLocation = uniform("tileUvTransform")
    val baseColorLocation = uniform("baseColor")
    val mixColorLocation = uniform("mixColor")
    val alphaLocation = uniform("alpha")
    val grayscaleLocation = uniform("grayscale")
    val hasColorLocation = uniform("hasColor")
    val colorTextureLocation = uniform("colorTexture")
    val hasReflectionLocation = uniform("hasReflection")
    val reflectionTextureLocation = uniform("reflectionTexture")
    val hasNormalLocation = uniform("hasNormal")
    val normalTextureLocation = uniform("normalTexture")
    val hasLightingLocation = uniform("hasLighting")
    val lightingTextureLocation = uniform("lightingTexture")
    val lightsIntensityLocation = uniform("lightsIntensity")
    val hasPaletteLocation = uniform("hasPalette")
    val paletteTextureLocation = uniform("paletteTexture")
    val phaseLocation = uniform("phase")
}
