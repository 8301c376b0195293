package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plug-ins with the engine; FlutterActivity calls it when the engine is made.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
