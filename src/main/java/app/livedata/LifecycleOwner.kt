/*
 * Takes ownership of a subscription and returns a handle for it.
 */
package app.livedata

interface LifecycleOwner {

    fun register(observation: MapObservation): ObservationHandle

}
