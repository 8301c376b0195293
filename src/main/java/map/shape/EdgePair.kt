/*
 * Holds two Matrix4 values, one for the left side and one for the right.
 */
package map.shape

import math.Matrix4

class EdgePair(val left: Matrix4, val right: Matrix4)
