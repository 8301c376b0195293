// Stand-in for Flutter's embedding: a named channel of method calls over a BinaryMessenger.
package io.flutter.plugin.common

/**
 * The codec defaults to null here; Flutter's defaults to StandardMethodCodec.
 */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    val codec: MessageCodec<Any?>? = null,
) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.invokeMethod(name, MethodCall(method, arguments), callback)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
