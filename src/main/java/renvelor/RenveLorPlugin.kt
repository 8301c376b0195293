/*
 * When attached to a Flutter engine, registers a factory for the MapView platform view type and
 * hands the engine's binary messenger to each view it creates. Detaching does nothing.
 */
package renvelor

import io.flutter.embedding.engine.plugins.FlutterPlugin

class RenveLorPlugin: FlutterPlugin {
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val messenger = flutterPluginBinding.binaryMessenger
    flutterPluginBinding.platformViewRegistry.registerViewFactory("MapView", RenveLorViewFactory(messenger))
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

  }
}
