/*
 * Holds a mix color and an alpha value for a shape.
 */
package map.shape

import app.color.Color4

data class ShapeDefinition(val mixColor: Color4, val alpha: Float)
