/*
 * Process-wide registry that maps location IDs to their live location streams, exposed as one
 * observable map.
 */
package geo.location

import app.livedata.LiveData
import app.livedata.MutableLiveData
import map.geometry.LocationId
import map.geometry.MapLocatable

object LocationRegistry {
    private val locations: MutableLiveData<Map<LocationId, LiveData<MapLocatable>>> =
        MutableLiveData<Map<LocationId, LiveData<MapLocatable>>>(mapOf())

    fun addLocation(locationId: LocationId, locationLiveData: LiveData<MapLocatable>) {
        // Each call builds a new map and assigns it. Adding an ID that is already present replaces
        // its entry.
        locations.value = locations.value + (locationId to locationLiveData)
    }

    fun getLocations(): MutableLiveData<Map<LocationId, LiveData<MapLocatable>>> {
        return locations
    }
}
