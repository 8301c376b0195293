/*
 * Combines the colour transformation mode and lights mode from the map context with optional
 * overrides, producing one LiveData of Effects. The overrides live in two MutableLiveData fields.
 * They can be set one at a time, restored together from a MapViewState, or captured as an
 * EffectsManagerState for saving. The colour phase stream is built first, because the lights mode
 * derives its intensity from that phase.
 */
package colortransformation

import app.camera.MapViewContext
import app.livedata.LiveData
import app.livedata.MutableLiveData
import app.livedata.map
import app.livedata.switchMap
import app.livedata.zip
import app.map.MapContext
import app.map.state.MapViewState

class EffectsManager(
        mapContextLiveData: LiveData<MapContext?>,
        mapViewContextLiveData: LiveData<MapViewContext?>
) {

    private val effects: LiveData<Effects>
    private val mapViewContext = mapViewContextLiveData
    private val colorTransformationModeOverride = MutableLiveData<ColorTransformationMode?>(null)
    private val lightsModeOverride = MutableLiveData<LightsMode?>(null)

    fun getEffects(): LiveData<Effects> = effects

    fun setColorTransformationModeOverride(mode: ColorTransformationMode?) { colorTransformationModeOverride.value = mode }

    fun setLightsModeOverride(mode: LightsMode?) { lightsModeOverride.value = mode }

    fun updateFromMapViewState(mapViewState: MapViewState) {
        setColorTransformationModeOverride(mapViewState.effectsManagerState.colorTransformationModeOverride)
        setLightsModeOverride(mapViewState.effectsManagerState.lightsModeOverride)
    }

    /**
     * Captures only the overrides and not the modes from the map context. Restoring it through
     * updateFromMapViewState therefore brings back just the overridden choices.
     */
    fun getState(): EffectsManagerState = EffectsManagerState(
            colorTransformationModeOverride = colorTransformationModeOverride.value,
            lightsModeOverride = lightsModeOverride.value
    )


    init {
        // An override takes precedence over the mode configured in the map context
        val colorTransformationModeLiveData = mapContextLiveData
                .zip(colorTransformationModeOverride)
                .map { it.second
                        ?: it.first
                                ?.colorTransformationMode
                }
                .map { it?.transform(mapViewContext) }
                .switchMap()
        // The phase stream itself is passed to the lights mode, so a phase-dependent mode such as
        // PhaseRangeMode can react when the phase changes.
        val lightsIntensityLiveData = mapContextLiveData
                .zip(lightsModeOverride)
                .map { it.second
                        ?: it.first
                                ?.lightsMode }
                .map { it?.transform(colorTransformationModeLiveData) }
                .switchMap()
        effects = colorTransformationModeLiveData.zip(lightsIntensityLiveData).map { Effects(
                colorTransformationPhase = it.first,
                lightsIntensity = it.second
        ) }
    }

}
