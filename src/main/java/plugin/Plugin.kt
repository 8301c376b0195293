package plugin

import android.content.Context

/**
 * Implementations receive their context through attach and end their work through onStop.
 */
interface Plugin {

    /**
     * stop whatever we got going on.
     */
    fun onStop()

    /**
     * attach to the bound context.
     */
    fun attach(context: Context)

    /**
     * the name of the plugin.
     */
    val name: String

}
