package app.sdkcore.context

import app.sdkcore.privacy.PrivacyConsent
import app.sdkcore.site.Site

/**
 * A snapshot of the SDK core's state, handed to features when they write.
 */
data class DeviceContext(
    val site: Site,
    val service: String,
    val env: String,
    val variant: String,
    val sdkVersion: String,
    val sdkLoggerId: String,
    val sourceType: String,
    val appVersion: String,
    val time: TimeInfo,
    val device: DeviceInfo,
    val network: NetworkInfo,
    val userInfo: UserInfo,
    val baggage: BaggageContext,
    val privacyConsent: PrivacyConsent,
    val sessionId: String?,
    val features: Map<String, Map<String, Any?>>
)
