// Stand-in for Flutter's embedding (the engine and Dart can't be had here): the messenger that
// carries method calls between a channel's handler and whoever plays Dart.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger passes encoded ByteBuffers, not method calls.
 */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the app to Dart; Dart's answer, if any, reaches [result]. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?)
}
