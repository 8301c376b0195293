package plugin

import batch.EventWriter
import app.sdkcore.context.DeviceContext

/**
 * The caller chooses T at the call site, and a null result must be handled.
 */
interface WriteContextHost {

    fun <T : Plugin> find(): T?

    /**
     * fetch the current device context and an [EventWriter] to write out payloads using.
     */
    fun withWriteContext(exclusive: Boolean = false, block: (DeviceContext, EventWriter) -> Unit)

    /**
     * submit a message for writing out.
     */
    fun submit(value: Any)

}
