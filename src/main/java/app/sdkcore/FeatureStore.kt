/*
 * Contract for reading and replacing per-feature context maps and for building a DeviceContext
 * snapshot.
 */
package app.sdkcore

import app.sdkcore.context.DeviceContext

internal interface FeatureStore {
    fun getFeature(feature: String): Map<String, Any?>

    fun setFeature(feature: String, context: Map<String, Any?>)

    fun getContext(): DeviceContext
}
