/*
 * Holds each registered observation strongly in a list and hands back a weak handle to it.
 */
package app.livedata

class LifecycleRegistry : LifecycleOwner {

    val observations: MutableList<MapObservation> = mutableListOf()

    override fun register(observation: MapObservation): ObservationHandle {
        observations.add(observation)

        return WeakObservationHandle(observation)
    }

}
