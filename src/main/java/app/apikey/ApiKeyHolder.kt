/*
 * Holds state that the whole process shares. context is lateinit and throws if read before it is
 * set. The two volatile fields can be replaced from any thread, and readers see the new value at
 * once.
 */
package app.apikey

import android.content.Context

/**
 * What the SDK's clients share: the application context, given when the application is created;
 * the API key sent with each request when one is set; and the versions of the SDKs in the app,
 * written into every event.
 */
object ApiKeyHolder {
    lateinit var context: Context

    @Volatile
    var apiKey: String? = null

    @Volatile
    var sdkVersions: Map<String, String> = emptyMap()
}
