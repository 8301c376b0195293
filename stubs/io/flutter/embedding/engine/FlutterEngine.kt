// Stand-in for Flutter's engine: its messenger, its plug-ins and the platform views they make.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Building this engine registers no plug-ins; Flutter's constructor registers the generated ones
 * by default, and here FlutterActivity does it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViews = PlatformViews()
    val plugins = Plugins(context.applicationContext)

    inner class Plugins(context: Context) {
        private val binding = FlutterPlugin.FlutterPluginBinding(context, dartExecutor, platformViews)
        private val attached = LinkedHashMap<Class<*>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (attached.putIfAbsent(plugin.javaClass, plugin) == null) plugin.onAttachedToEngine(binding)
        }

        fun has(type: Class<out FlutterPlugin>) = attached.containsKey(type)

        internal fun removeAll() {
            attached.values.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }

    class PlatformViews : PlatformViewRegistry {
        private val factories = HashMap<String, PlatformViewFactory>()
        private var nextId = 0

        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
            factories.putIfAbsent(viewTypeId, factory) == null

        /** What Dart's platform-view widget asks for: a view of a registered type. */
        fun create(context: Context, viewTypeId: String, args: Any?): PlatformView {
            val factory = factories[viewTypeId] ?: throw IllegalStateException("No factory for view type $viewTypeId")
            return factory.create(context, nextId++, args)
        }
    }

    fun destroy() = plugins.removeAll()
}
