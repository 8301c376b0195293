/*
 * One MutableLiveData holds the current bundle, and setMap replaces it. Both public streams are
 * derived from it with map and switchMap, so they follow whichever bundle is current.
 */
package app.map.frame

import app.livedata.LiveData
import app.livedata.MutableLiveData
import app.livedata.map
import app.livedata.switchMap
import app.map.MapBundle
import app.map.MapContextImpl
import app.map.MapResult

/**
 * Holds the map bundle shown by a map view and follows its state and download results. Until a
 * bundle's first download result arrives, its download counts as Loading.
 */
class MapContextHolder {
    private val mapBundle = MutableLiveData<MapBundle?>(null)

    /**
     * state is the bundle's own LiveData; switchMap flattens it, so this follows the current
     * bundle's state.
     */
    val mapContextLiveData: LiveData<MapContextImpl?> = mapBundle.map { it?.state }.switchMap()

    val downloadResultLiveData: LiveData<MapResult> = mapBundle
        .map { (it as? MapBundle.OfflineMap)?.downloadResultsView }
        .switchMap()
        .map { it ?: MapResult.Loading }

    /**
     * Reads the stream's current value, which is null until a state has arrived.
     */
    val mapContextImpl: MapContextImpl?
        get() = mapContextLiveData.value

    fun setMap(map: MapBundle) {
        mapBundle.value = map
    }
}
