/*
 * Keeps named SdkInstance objects in a map, with a null name mapped to one default key for get,
 * register and unregister alike.
 */
package app.sdkcore

import app.sdkcore.api.InternalLogger
import app.sdkcore.api.SdkInstance

class SdkCoreRegistry(
    private val internalLogger: InternalLogger
) {
    private val sdkCores = mutableMapOf<String, SdkInstance>()

    fun getSdkCore(name: String?): SdkInstance? {
        return sdkCores[name ?: DEFAULT_SDK_CORE_NAME]
    }

    fun registerSdkCore(name: String?, sdkCore: SdkInstance) {
        val instanceName = name ?: DEFAULT_SDK_CORE_NAME
        // The first registration for a name wins; a later one only logs a warning and leaves the
        // stored instance in place.
        if (sdkCores.containsKey(instanceName)) {
            internalLogger.log(
                InternalLogger.Level.WARN,
                InternalLogger.Target.USER,
                { "An SdkCode with name $instanceName has already been registered." }
            )
        } else {
            sdkCores[instanceName] = sdkCore
        }
    }

    /**
     * Returns the removed instance, or null if none was registered, which frees the name for a new
     * registration.
     */
    fun unregisterSdkCore(name: String?): SdkInstance? {
        return sdkCores.remove(name ?: DEFAULT_SDK_CORE_NAME)
    }

    companion object {
        private const val DEFAULT_SDK_CORE_NAME = "_dd.sdk_core.default"
    }
}
