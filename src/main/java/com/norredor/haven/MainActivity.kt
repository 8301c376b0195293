/*
 * Hosts the Flutter UI and bridges it to native code: configureFlutterEngine binds two storage
 * objects and a utils handler to named method channels, whose names must match those opened on the
 * Dart side, while lifecycle callbacks pass campaign intents and the Firebase token to the Exponea
 * plugin.
 */
package com.norredor.haven

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.exponea.ExponeaPlugin
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {

    companion object {
        const val SECURE_STORAGE_CHANNEL_NAME = "Storage.secure"
        const val GENERAL_STORAGE_CHANNEL_NAME = "Storage.general"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterStorageFactory.createSecureStorage(applicationContext).initializeWith(
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SECURE_STORAGE_CHANNEL_NAME)
        )
        FlutterStorageFactory.createGeneralStorage(applicationContext).initializeWith(
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GENERAL_STORAGE_CHANNEL_NAME)
        )
        val utilsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"com.norredor.haven/utils")
        // Only getAndroidPushIcon is answered, with the drawable's integer resource ID; any other
        // method gets notImplemented, which Dart sees as a MissingPluginException.
        utilsChannel.setMethodCallHandler {call, result ->
            if (call.method == "getAndroidPushIcon") {
                result.success(R.drawable.ic_notification)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ExponeaPlugin.handleCampaignIntent(intent, applicationContext)
        super.onCreate(savedInstanceState)
        // Runs only when the token fetch succeeds, sending the current token on each activity
        // creation.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { gmsToken ->
            ExponeaPlugin.handleNewGmsToken(applicationContext, gmsToken)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Catches campaign intents delivered to an already running activity, which onCreate never
        // sees.
        ExponeaPlugin.handleCampaignIntent(intent, applicationContext)
        super.onNewIntent(intent)
    }
}
