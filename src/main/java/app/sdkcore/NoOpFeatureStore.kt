/*
 * Implements FeatureStore with no state: feature writes are dropped, feature reads return empty
 * maps, and getContext builds a fixed DeviceContext. Each getContext call returns a new context
 * with empty strings, zero times, a null session id, consent NOT_GRANTED and network type
 * NETWORK_OTHER, so consumers still receive a fully populated context object.
 */
package app.sdkcore

import app.sdkcore.context.BaggageContext
import app.sdkcore.context.DeviceContext
import app.sdkcore.context.DeviceInfo
import app.sdkcore.context.NetworkInfo
import app.sdkcore.context.TimeInfo
import app.sdkcore.context.UserInfo
import app.sdkcore.context.UserRole
import app.sdkcore.privacy.PrivacyConsent
import app.sdkcore.site.Site

internal class NoOpFeatureStore : FeatureStore {
    override fun getFeature(feature: String): Map<String, Any?> {
        return emptyMap()
    }

    /**
     * Writes are dropped, so a following getFeature still returns an empty map.
     */
    override fun setFeature(feature: String, context: Map<String, Any?>) {
        // no-op
    }

    /**
     * All timestamps and the offset are zero, the user has role OTHER, and the features map is
     * empty whatever setFeature calls came before.
     */
    override fun getContext(): DeviceContext {
        return DeviceContext(
            site = Site.US1,
            service = "",
            env = "",
            variant = "",
            sdkVersion = "",
            sdkLoggerId = "",
            sourceType = "",
            appVersion = "",
            time = TimeInfo(
                0,
                0,
                0,
                0
            ),
            device = DeviceInfo(
                isMobile = true
            ),
            network = NetworkInfo(
                connectionType = NetworkInfo.ConnectionType.NETWORK_OTHER,
                cellularTechnology = null,
                carrierName = null,
                upKbps = null,
                downKbps = null,
                strengthDbm = null,
                strengthPercent = null
            ),
            userInfo = UserInfo(
                id = "",
                name = "",
                email = "",
                roleId = UserRole.OTHER,
                positionId = "",
                roleName = "",
                positionName = "",
                iamAccountId = "",
                emailStatus = ""
            ),
            baggage = BaggageContext(
                parentContext = null,
                spanId = null,
                traceId = null,
                baggage = emptyMap()
            ),
            privacyConsent = PrivacyConsent.NOT_GRANTED,
            sessionId = null,
            features = emptyMap()
        )
    }
}
