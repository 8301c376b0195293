/*
 * Requires implementers to report their bundle version as a UUID.
 */
package app.map

import java.util.UUID

/**
 * A map context together with the version of the bundle it was read from.
 */
interface VersionedMapContext {
    val version: UUID
}
