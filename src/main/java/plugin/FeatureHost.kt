/*
 * Contract a feature uses to read and observe values, reach write contexts, obtain executors,
 * register result handlers and install plugins; it also acts as a log sink.
 */
package plugin

import app.sdkcore.api.InternalLogger
import logging.LogSink
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

interface FeatureHost : LogSink {

    fun getValues(key: String): Map<String, Any?>
    fun getFeature(key: String): WriteContextHost
    fun getLogger(): InternalLogger

    fun observe(name: String, callback: (Map<String, Any?>) -> Unit)
    /**
     * May return null, unlike newExecutor.
     */
    fun newScheduler(name: String): ScheduledExecutorService?
    fun remove(key: String)
    fun register(key: String, value: ResultHandler)
    fun newExecutor(name: String): ExecutorService
    fun installPlugin(plugin: Plugin)

}
