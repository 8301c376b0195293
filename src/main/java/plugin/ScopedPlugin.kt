package plugin

import batch.FeatureStorageConfiguration
import store.Store

/**
 * a scoped plugin backed by a store.
 */
interface ScopedPlugin : Plugin {
    /**
     * Implementations must supply a store in addition to the Plugin members.
     */
    fun getStore(): Store
    fun getRenderer(): FeatureStorageConfiguration

}
