/*
 * The connection details a DeviceContext carries; NETWORK_OTHER is the only ConnectionType value.
 */
package app.sdkcore.context

/**
 * Fields the connection doesn't report are null.
 */
data class NetworkInfo(
    val connectionType: ConnectionType,
    val cellularTechnology: String?,
    val carrierName: String?,
    val upKbps: Long?,
    val downKbps: Long?,
    val strengthDbm: Long?,
    val strengthPercent: Long?
) {
    enum class ConnectionType { NETWORK_OTHER }
}
