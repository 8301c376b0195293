package app.livedata

/**
 * TODO: Maybe cancel on finalize
 */
interface MapObservation {

    /**
     * Ends one subscription; the last cancel on a lazy source also releases upstream.
     */
    fun cancel()

}
