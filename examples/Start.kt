package com.norredor.haven

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.EventService
import standin.HttpsStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Starts MainActivity under Robolectric and plays Dart from the script named by -Dscript (README).
 * Each reply and each call the app makes to Dart is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val views = mutableListOf<PlatformView>()

    @Test
    fun run() {
        val name = System.getProperty("script") ?: error("Name a script with -Dscript=<file>")
        val script = File(name).takeIf { it.exists() } ?: File("..", name)
        AppProcess.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        engine.dartExecutor.dartListener = { channel, method, args -> println("to-dart $channel $method ${json(args)}") }
        val service by lazy { Robolectric.buildService(MessageService::class.java).create().get() }
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (verb, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "call" -> {
                    val parts = rest.split(Regex("\\s+"), 3)
                    engine.dartExecutor.sendMethodCall(parts[0], parts[1], parse(parts.getOrNull(2)), Printer())
                }
                "view" -> {
                    val parts = rest.split(Regex("\\s+"), 2)
                    val view = engine.platformViews.create(activity, parts[0], parse(parts.getOrNull(1)))
                    views += view
                    activity.flutterView.addView(view.getView(), ViewGroup.LayoutParams(-1, -1))
                }
                "push" -> {
                    val data = parse(rest) as Map<*, *>
                    service.onMessageReceived(RemoteMessage.Builder("haven@fcm")
                        .setData(data.entries.associate { "${it.key}" to "${it.value}" }).build())
                }
                "token" -> service.onNewToken(rest)
                "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                "wait" -> waitFor(rest.toLong())
                "serve" -> {
                    // A service stand-in on loopback: the app is pointed at it and trusts its certificate.
                    HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStandIn.sslContext.socketFactory)
                    when (rest) {
                        "events" -> System.setProperty("eventservice.baseUrl", EventService.start())
                        else -> println("unknown service: $rest")
                    }
                }
                else -> println("unknown line: $line")
            }
            waitFor(0)
        }
        controller.pause().stop().destroy()
        EventService.stop()
    }

    /** Lets the main looper, its timers and background threads run for [ms] of real time. */
    private fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (ms > 0) Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private class Printer : MethodChannel.Result {
        override fun success(result: Any?) = println(json(result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $errorCode $errorMessage")
        override fun notImplemented() = println("notImplemented")
    }

    companion object {
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }

        /** JSON text to what Flutter's standard codec gives: maps, lists, Int/Long, Double, String. */
        fun parse(text: String?): Any? = if (text.isNullOrBlank()) null else plain(JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }
    }
}
