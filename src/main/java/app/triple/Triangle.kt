/*
 * Holds three Vector3 points as first, second and third; nothing more.
 */
package app.triple

import math.vector.Vector3

class Triangle(val first: Vector3, val second: Vector3, val third: Vector3)
