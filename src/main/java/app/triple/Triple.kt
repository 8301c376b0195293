package app.triple

import app.math.Vector3

/**
 * Holds three vectors in a fixed order; nothing here relates them.
 */
class Triple(val first: Vector3, val second: Vector3, val third: Vector3)
