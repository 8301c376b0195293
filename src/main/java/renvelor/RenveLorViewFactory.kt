/*
 * Builds a RenveLorView for each platform view Flutter requests. The arguments decoded by the
 * standard message codec are passed on as a string-keyed map, together with the shared messenger.
 * Null arguments pass through as null, and the view then throws.
 */
package renvelor

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class RenveLorViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
            val creationParams = args as Map<String, Any?>?
            return RenveLorView(context, viewId, creationParams, messenger)
        }
}
