/*
 * The consent values a provider can report; NOT_GRANTED is the only one.
 */
package app.sdkcore.privacy

enum class PrivacyConsent { NOT_GRANTED }
