// Stand-in for Flutter's FlutterActivity: creates the engine, registers the app's plug-ins through
// its GeneratedPluginRegistrant, as Flutter does, and hands the engine to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /** Holds the platform views that Dart places. */
    lateinit var flutterView: FrameLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterView = FrameLayout(this)
        setContentView(flutterView)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // Plug-ins register here whatever configureFlutterEngine does; in Flutter its default body
        // registers them, so overrides that skip super lose them.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
