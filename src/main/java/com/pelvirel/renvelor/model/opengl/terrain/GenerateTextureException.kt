/*
 * Exception carrying only a message, for failures reported while generating terrain textures.
 */
package com.pelvirel.renvelor.model.opengl.terrain

class GenerateTextureException(message: String) : Exception(message)
