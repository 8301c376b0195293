/*
 * The sites an SdkCore can target; US1 is the only value.
 */
package app.sdkcore.site

enum class Site { US1 }
