/*
 * Tests CoreFeatureStore's per-feature maps and the context it builds from an SdkCore whose
 * providers return constants, and SdkCoreRegistry's rules for names. The fixed clocks make every
 * timestamp and offset in the context exact.
 */
package app.sdkcore

import app.sdkcore.api.InternalLogger
import app.sdkcore.api.SdkInstance
import app.sdkcore.context.BaggageContext
import app.sdkcore.context.NetworkInfo
import app.sdkcore.context.UserInfo
import app.sdkcore.context.UserRole
import app.sdkcore.privacy.PrivacyConsent
import app.sdkcore.site.Site
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SdkCoreTest {

    private val core = SdkCore(
        site = Site.US1, service = "svc", env = "prod", variant = "", loggerId = "log-1",
        sourceType = "android", appVersion = "1.2", isMobile = true,
        sdkVersionProvider = { "3.0" },
        timeProvider = object : SdkCore.TimeProvider {
            // With a device time of 1 000 ms and an app time of 1 500 ms, the context shows
            // nanoseconds as milliseconds × 1 000 000 and the offset as app minus device, which is
            // 500 ms.
            override fun deviceTimeMs() = 1_000L
            override fun appTimeMs() = 1_500L
        },
        networkInfoProvider = {
            NetworkInfo(NetworkInfo.ConnectionType.NETWORK_OTHER, null, null, null, null, null, null)
        },
        baggageProvider = { BaggageContext(null, null, null, emptyMap()) },
        privacyConsentProvider = { PrivacyConsent.NOT_GRANTED },
        userDetails = UserInfo("u1", "Ann", "a@x", UserRole.OTHER, "", "", "", "", ""),
        sessionId = "s1"
    )
    private val store = CoreFeatureStore(core)

    @Test
    fun featureMapIsReplacedNotMergedAndCopiedOnRead() {
        // This map is replaced, not merged, by the next call, so "a" and "b" are gone afterwards.
        store.setFeature("rum", mapOf("a" to 1, "b" to 2))
        val source = mutableMapOf<String, Any?>("c" to 3)
        store.setFeature("rum", source)
        val read = store.getFeature("rum")
        val context = store.getContext()
        // The change made after reading shows up in a later getFeature but not in the earlier read
        // or in the context. So the store keeps the caller's map and hands out copies.
        source["d"] = 4

        assertEquals(mapOf("c" to 3), read)
        assertEquals(mapOf("rum" to mapOf("c" to 3)), context.features)
        assertEquals(mapOf("c" to 3, "d" to 4), store.getFeature("rum"))
        // An unknown feature name gives an empty map, not null.
        assertEquals(emptyMap<String, Any?>(), store.getFeature("unknown"))
    }

    @Test
    fun contextCarriesTheCoreStateAndTheAppClockOffset() {
        val context = store.getContext()

        assertEquals(1_000_000_000L, context.time.deviceTimestampNs)
        assertEquals(1_500_000_000L, context.time.appTimestampNs)
        assertEquals(500L, context.time.diffMs)
        assertEquals(500_000_000L, context.time.diffNs)
        assertEquals("3.0", context.sdkVersion)
        assertEquals("log-1", context.sdkLoggerId)
        assertEquals("Ann", context.userInfo.name)
        assertEquals("s1", context.sessionId)
    }

    @Test
    fun registryKeepsTheFirstCoreOfANameAndWarnsOnTheNext() {
        val warnings = mutableListOf<String>()
        // Collects "LEVEL message" strings, running each message builder, so the test can count
        // warnings and check their level.
        val registry = SdkCoreRegistry(object : InternalLogger {
            override fun log(level: InternalLogger.Level, target: InternalLogger.Target, messageBuilder: () -> String) {
                warnings += "$level ${messageBuilder()}"
            }
        })
        val other = object : SdkInstance {}

        // null works as a name like any other. A second core under null is refused with one WARN,
        // while the new name "second" is accepted.
        registry.registerSdkCore(null, core)
        registry.registerSdkCore(null, other)
        registry.registerSdkCore("second", other)

        assertSame(core, registry.getSdkCore(null))
        assertSame(other, registry.getSdkCore("second"))
        assertEquals(1, warnings.size)
        assertEquals(true, warnings[0].startsWith("WARN"))
        // Unregistering returns the removed core. An unknown name returns null, and other names
        // are left untouched.
        assertSame(core, registry.unregisterSdkCore(null))
        assertNull(registry.getSdkCore(null))
        assertNull(registry.unregisterSdkCore("none"))
        assertSame(other, registry.getSdkCore("second"))
    }
}
