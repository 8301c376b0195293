/*
 * States of a map load: idle, loading, success carrying the versioned map context, or failure
 * carrying a MapUpdateError.
 */
package app.map

sealed class MapResult {
    object Idle : MapResult()
    object Loading : MapResult()
    data class Success(val internalVersionedMapContextImpl: VersionedMapContextImpl) : MapResult() {
        val context: VersionedMapContext = internalVersionedMapContextImpl
    }

    data class Failure(val error: MapUpdateError) : MapResult()
}
