/*
 * A callback taking one MapResult per finished bundle download.
 */
package app.map

/**
 * Receives the result of a map bundle download, on the main thread.
 */
interface DownloadListener {
    fun onResult(downloadResult: MapResult)
}
