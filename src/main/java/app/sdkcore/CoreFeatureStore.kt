/*
 * Builds the DeviceContext snapshot for an SdkCore and keeps a per-feature map of context values
 * in that core's features table. getContext reads the core's properties and providers on every
 * call, so each snapshot reflects the current user, network, consent and session state at that
 * moment. Feature maps are copied with toMap, both in getFeature and inside getContext, so callers
 * get maps apart from the stored table.
 */
package app.sdkcore

import app.sdkcore.context.DeviceContext
import app.sdkcore.context.DeviceInfo
import app.sdkcore.context.TimeInfo
import app.sdkcore.context.UserInfo
import java.util.concurrent.TimeUnit

internal class CoreFeatureStore(
    private val sdkCore: SdkCore
) : FeatureStore {

    override fun getFeature(feature: String): Map<String, Any?> {
        // An unknown feature yields an empty map rather than null.
        return sdkCore.features[feature]?.toMap() ?: emptyMap()
    }

    override fun setFeature(feature: String, context: Map<String, Any?>) {
        // Replaces the whole map for the feature; nothing is merged with earlier values.
        sdkCore.features[feature] = context
    }

    override fun getContext(): DeviceContext {
        val site = sdkCore.site
        val service = sdkCore.service
        val env = sdkCore.env
        val variant = sdkCore.variant
        val sdkVersion = sdkCore.sdkVersionProvider.getVersion()
        val loggerId = sdkCore.loggerId
        val sourceType = sdkCore.sourceType
        val appVersion = sdkCore.appVersion
        val time = sdkCore.timeProvider
        val deviceTimeMs = time.deviceTimeMs()
        val appTimeMs = time.appTimeMs()
        // Positive when app time runs ahead of device time: device 1000 ms and app 1250 ms give
        // diffMs 250 and diffNs 250000000.
        val diffMs = appTimeMs - deviceTimeMs

        return DeviceContext(
            site = site,
            service = service,
            env = env,
            variant = variant,
            sdkVersion = sdkVersion,
            sdkLoggerId = loggerId,
            sourceType = sourceType,
            appVersion = appVersion,
            time = TimeInfo(
                deviceTimestampNs = TimeUnit.MILLISECONDS.toNanos(deviceTimeMs),
                appTimestampNs = TimeUnit.MILLISECONDS.toNanos(appTimeMs),
                diffNs = TimeUnit.MILLISECONDS.toNanos(diffMs),
                diffMs = diffMs
            ),
            device = DeviceInfo(
                isMobile = sdkCore.isMobile
            ),
            network = sdkCore.networkInfoProvider.getNetworkInfo(),
            userInfo = run {
                val user = sdkCore.userDetails
                UserInfo(
                    id = user.id,
                    name = user.name,
                    email = user.email,
                    roleId = user.roleId,
                    positionId = user.positionId,
                    roleName = user.roleName,
                    positionName = user.positionName,
                    iamAccountId = user.iamAccountId,
                    emailStatus = user.emailStatus
                )
            },
            baggage = sdkCore.baggageProvider.getBaggage(),
            privacyConsent = sdkCore.privacyConsentProvider.getConsent(),
            sessionId = sdkCore.sessionId,
            features = sdkCore.features.mapValues { entry ->
                entry.value.toMap()
            }
        )
    }
}
