/*
 * Wraps the single isMobile flag a DeviceContext carries.
 */
package app.sdkcore.context

data class DeviceInfo(
    val isMobile: Boolean
)
