/*
 * Refers to an observation weakly, so this handle alone does not keep it alive.
 */
package app.livedata

import java.lang.ref.WeakReference

class WeakObservationHandle(observation: MapObservation) : ObservationHandle {

    val observationRef = WeakReference(observation)

}
