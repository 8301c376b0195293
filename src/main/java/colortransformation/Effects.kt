/*
 * Carries the effect values that EffectsManager produces: a colour transformation phase and a
 * lights intensity, either of which may be null. Equality and hashCode treat two nulls as equal,
 * so an Effects with both fields null equals any other such instance.
 */
package colortransformation

class Effects(
        val colorTransformationPhase: Float?,
        val lightsIntensity: Float?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Effects) {
            return false
        }
        if (colorTransformationPhase != other.colorTransformationPhase) {
            return false
        }
        if (lightsIntensity != other.lightsIntensity) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = colorTransformationPhase?.hashCode() ?: 0
        result = 31 * result + (lightsIntensity?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Effects(colorTransformationPhase=$colorTransformationPhase, lightsIntensity=$lightsIntensity)"
    }
}
