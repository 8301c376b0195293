/*
 * Holds one id string, which defaults to the text of a new random UUID, and hands it back
 * unchanged.
 */
package ids

import java.util.UUID

/** A locally made id: a new random UUID, or one read back from its text. */
class LocalId(private val value: String = UUID.randomUUID().toString()) {
    fun value(): String = value
}
