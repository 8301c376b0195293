/*
 * Two callbacks, each handed the Building that gained or lost focus.
 */
package app.map.frame

import app.map.Building

/**
 * Told when a building comes into focus on the map view and when it leaves focus.
 */
interface BuildingListener {
    fun onBuildingAdded(building: Building)
    fun onBuildingRemoved(building: Building)
}
