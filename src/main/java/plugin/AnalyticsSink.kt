/*
 * Contract for recording a named event together with its property map.
 */
package plugin

interface AnalyticsSink {
    fun track(eventName: String, properties: Map<String, Any>)
}
