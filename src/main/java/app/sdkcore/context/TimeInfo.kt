package app.sdkcore.context

/**
 * diffNs and diffMs are the app clock less the device clock.
 */
data class TimeInfo(
    val deviceTimestampNs: Long,
    val appTimestampNs: Long,
    val diffNs: Long,
    val diffMs: Long
)
