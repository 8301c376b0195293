/*
 * Two levels and two audiences; each message arrives as a lambda rather than a finished string.
 */
package app.sdkcore.api

/**
 * The SDK's own log, handed in by the caller: each message goes to a [Target] at a [Level], and is
 * built only if logged.
 */
interface InternalLogger {
    fun log(level: Level, target: Target, messageBuilder: () -> String)

    enum class Level { WARN, ERROR }

    enum class Target { USER, MAINTAINER }
}
