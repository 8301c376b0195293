// Stand-in for Flutter's embedding: the engine's messenger. Whoever plays Dart sends calls with
// sendMethodCall and hears every call the app makes through dartListener.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Told (channel, method, arguments) of each call the app makes to Dart. */
    var dartListener: ((String, String, Any?) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * The result is never called here; in Flutter, Dart's reply, or notImplemented when Dart has
     * no handler, reaches it.
     */
    override fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        dartListener?.invoke(channel, call.method, call.arguments)
    }

    /**
     * Plays Dart: a call to the channel's handler; a channel without one answers notImplemented.
     * As in Flutter, a handler that throws answers the call with an error.
     */
    fun sendMethodCall(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
