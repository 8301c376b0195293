/*
 * Adds a new RenveLorPlugin to the given engine's plug-in registry each time registerWith runs.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import renvelor.RenveLorPlugin

/**
 * Registers the app's plug-ins with the engine; FlutterActivity calls it when the engine is made.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(RenveLorPlugin())
    }
}
