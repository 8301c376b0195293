/*
 * Gives Robolectric tests the content providers that Android would create when it starts the app's
 * process.
 */
package com.norredor.haven

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** What Android does when it starts the app's process and Robolectric leaves out. */
object AppProcess {
    /** Creates the manifest's content providers, highest initOrder first (Firebase's init among them). */
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // GET_PROVIDERS is needed for the providers list to be filled in. orEmpty covers a null
        // list when the manifest declares no providers.
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        // The sort is stable, so providers with the same initOrder keep their manifest order.
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }
}
