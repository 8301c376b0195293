/*
 * Recomputes the buildings in focus on each map frame and reports the difference to listeners.
 * restore and snapshot move the focused set into and out of a saved MapViewState.
 */
package app.map.building

import app.map.Building
import app.map.frame.BuildingListener
import app.map.frame.MapView
import app.map.frame.MapViewFrameContext
import app.map.state.MapViewState

// This class tracks buildings in focus, and calls the corresponding BuildingListener.
class BuildingTracker : MapView.FrameContextProvider {

    val listeners = mutableListOf<BuildingListener>()
    var focused = emptySet<Building>()

    // Interface

    override fun provideFrameContext(getMapViewFrameContext: () -> MapViewFrameContext?) {
        // Without a frame context, focused stays unchanged and no listener is called.
        val context = getMapViewFrameContext() ?: return
        val next = collectBuildings(context)
        val added = next.subtract(focused)
        val removed = focused.subtract(next)
        // focused is updated before any callback, so listeners already see the new set, and
        // removals go out before additions. For example, focused {A, B} and next {B, C} give
        // onBuildingRemoved(A) and then onBuildingAdded(C).
        focused = next

        removed.forEach { building ->
            listeners.forEach { listener ->
                listener.onBuildingRemoved(building)
            }
        }
        added.forEach { building ->
            listeners.forEach { listener ->
                listener.onBuildingAdded(building)
            }
        }
    }

    // Implementation

    private fun collectBuildings(frame: MapViewFrameContext): Set<Building> {
        return frame.mapViewContext.mapContext.buildings
            .filterTo(LinkedHashSet()) { building ->
                building.influenceArea.contains(frame) && building.influenceSpan.matches(frame)
            }
    }

    // Lifecycle

    fun restore(mapViewState: MapViewState) {
        // Sets focused without notifying listeners, so the next frame reports only the changes
        // from the restored set.
        focused = mapViewState.buildingState.focusedBuildings
    }

    fun snapshot(): BuildingState {
        return BuildingState(focused)
    }

}
