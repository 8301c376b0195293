package app.sdkcore.api

/**
 * An SDK core as the [app.sdkcore.SdkCoreRegistry] keeps it by name.
 */
interface SdkInstance
