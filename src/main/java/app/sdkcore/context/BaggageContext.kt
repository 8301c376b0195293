package app.sdkcore.context

/**
 * The trace a write belongs to, with the baggage entries carried along it.
 */
data class BaggageContext(
    val parentContext: BaggageContext?,
    val spanId: String?,
    val traceId: String?,
    val baggage: Map<String, String>
)
