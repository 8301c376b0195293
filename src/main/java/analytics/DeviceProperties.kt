/*
 * Builds, once per process, the device- and app-wide properties that get copied into every event's
 * property object. On first access it reads a persisted user id from the cache directory, or
 * creates and saves one. It reads the package name and version from the package manager. It also
 * turns each registered SDK version into its own property.
 */
package analytics

import android.content.pm.PackageInfo
import app.apikey.ApiKeyHolder
import ids.LocalId
import java.io.File
import java.util.Locale
import org.json.JSONObject

object DeviceProperties {

    fun writeTo(jsonObject: JSONObject) {
        for (property in globalProperties) {
            property.writeTo(jsonObject)
        }
    }

    /**
     * This block runs once on first access and the list is then reused, so the user id and
     * versions are fixed for the life of the process.
     */
    val globalProperties by lazy {
        val context = ApiKeyHolder.context
        val uuidFile = File(context.cacheDir, "com.pelvirel.eventlayr/userUuid")
        var userId: LocalId
        if (uuidFile.exists()) {
            userId = LocalId(uuidFile.readText())
        } else {
            userId = LocalId()
            // The new id is saved so that later launches read the same value from the file instead
            // of generating another one.
            uuidFile.writeText(userId.value())
        }

        val packageName = context.packageName
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
            packageName, 0
        )
        val standardProperties = listOf(
            Property.stringProperty(
                "global.user",
                userId.value()
            ),
            Property.stringProperty("global.platform", "android"),
            Property.stringProperty("global.appIdentifier", packageName),
            Property.stringProperty("global.appVersion", packageInfo.versionName),
            Property.stringProperty("global.appBuild", packageInfo.versionCode.toString()),
        )

        // SDK names become camel-case keys, e.g. "Foo" -> "global.fooSdkVersion".
        val sdkVersionProperties = ApiKeyHolder.sdkVersions.map { (key, version) ->
            var property = key
            // Guards substring(0, 1), which would throw on an empty key. An empty key skips the
            // lowercasing and yields "global.SdkVersion".
            if (property.isNotEmpty()) {
                property = property.substring(0, 1).lowercase(Locale.ROOT) +
                        property.substring(1)
            }
            Property.stringProperty("global.${property}SdkVersion", version)
        }

        standardProperties + sdkVersionProperties
    }
}
