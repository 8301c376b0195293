/*
 * Holds fixed SDK settings, a mutable user and session, and fun-interface providers that are asked
 * for version, time, network, baggage and consent each time they are needed. Feature contexts live
 * in a concurrent map keyed by feature name.
 */
package app.sdkcore

import app.sdkcore.api.SdkInstance
import app.sdkcore.context.BaggageContext
import app.sdkcore.context.NetworkInfo
import app.sdkcore.context.UserInfo
import app.sdkcore.privacy.PrivacyConsent
import app.sdkcore.site.Site
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK core's state: fixed settings, the current user and session, providers for the values
 * that change over time, and the context map of each feature, which [CoreFeatureStore] reads and
 * replaces.
 */
class SdkCore(
    val site: Site,
    val service: String,
    val env: String,
    val variant: String,
    val loggerId: String,
    val sourceType: String,
    val appVersion: String,
    val isMobile: Boolean,
    val sdkVersionProvider: SdkVersionProvider,
    val timeProvider: TimeProvider,
    val networkInfoProvider: NetworkInfoProvider,
    val baggageProvider: BaggageProvider,
    val privacyConsentProvider: PrivacyConsentProvider,
    var userDetails: UserInfo,
    var sessionId: String? = null
) : SdkInstance {

    /**
     * A ConcurrentHashMap, so features can be read and written from different threads. Values are
     * read-only maps, so an update puts a whole new map.
     */
    val features: MutableMap<String, Map<String, Any?>> = ConcurrentHashMap()

    /**
     * Declared as a fun interface, so a lambda can serve as the provider; the same holds for the
     * other providers.
     */
    fun interface SdkVersionProvider {
        fun getVersion(): String
    }

    /**
     * Both clocks in epoch milliseconds; the app's clock may be corrected against a server.
     */
    interface TimeProvider {
        /**
         * The raw device clock.
         */
        fun deviceTimeMs(): Long
        fun appTimeMs(): Long
    }

    fun interface NetworkInfoProvider {
        fun getNetworkInfo(): NetworkInfo
    }

    fun interface BaggageProvider {
        fun getBaggage(): BaggageContext
    }

    fun interface PrivacyConsentProvider {
        fun getConsent(): PrivacyConsent
    }
}
