package app.sdkcore

import app.sdkcore.context.DeviceContext
import app.sdkcore.context.DeviceInfo
import app.sdkcore.context.TimeInfo
import app.sdkcore.context.UserInfo
import java.util.concurrent.TimeUnit

internal class CoreFeatureStore(
    private val coreFeature: SdkCore
) : FeatureStore {

    override fun getFeature(feature: String): Map<String, Any?> {
        // An unknown feature gives an empty map. toMap returns a copy, so later setFeature calls
        // don't change it.
        return coreFeature.features[feature]?.toMap() ?: emptyMap()
    }

    override fun setFeature(feature: String, context: Map<String, Any?>) {
        // Replaces the whole map for this feature. Earlier keys are not merged.
        coreFeature.features[feature] = context
    }

    override fun getContext(): DeviceContext {
        val site = coreFeature.site
        val service = coreFeature.service
        val env = coreFeature.env
        val variant = coreFeature.variant
        val sdkVersion = coreFeature.sdkVersionProvider.getVersion()
        val loggerId = coreFeature.loggerId
        val sourceType = coreFeature.sourceType
        val appVersion = coreFeature.appVersion
        val time = coreFeature.timeProvider
        val deviceTimeMs = time.deviceTimeMs()
        val appTimeMs = time.appTimeMs()
        // Positive when the app clock is ahead. For example, app 1500 ms and device 1000 ms give
        // 500 ms, which is 500,000,000 ns.
        val diffMs = appTimeMs - deviceTimeMs

        // Built fresh on each call, and every feature map is copied. TimeUnit.toNanos saturates at
        // Long.MIN_VALUE or Long.MAX_VALUE instead of overflowing.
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
                isMobile = coreFeature.isMobile
            ),
            network = coreFeature.networkInfoProvider.getNetworkInfo(),
            userInfo = run {
                val user = coreFeature.userDetails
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
            baggage = coreFeature.baggageProvider.getBaggage(),
            privacyConsent = coreFeature.privacyConsentProvider.getConsent(),
            sessionId = coreFeature.sessionId,
            features = coreFeature.features.mapValues { entry ->
                entry.value.toMap()
            }
        )
    }
}
