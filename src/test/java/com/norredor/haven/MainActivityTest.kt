/*
 * Drives MainActivity's Flutter method channels straight through the engine's Dart executor and
 * checks each reply as a pair of status and value. The storage channels are checked for write,
 * read, readAll, delete, deleteAll, a missing key and persistence across activities. The utils
 * channel and the forwarding of campaign intents to ExponeaPlugin are checked too. Providers are
 * started before each test.
 */
package com.norredor.haven

import android.content.Intent
import android.net.Uri
import com.exponea.ExponeaPlugin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startProcess() = AppProcess.start()

    /**
     * The reply is read straight after sending, so only a reply given during the send is seen; the
     * result is null otherwise. The !! fails the call if the activity has no engine.
     */
    private fun MainActivity.call(channel: String, method: String, args: Any? = null): Pair<String, Any?>? =
        Reply().also { flutterEngine!!.dartExecutor.sendMethodCall(channel, method, args, it) }.answer

    @Test
    fun generalStoreWritesReadsListsAndDeletes() = storeRoundTrip(MainActivity.GENERAL_STORAGE_CHANNEL_NAME)

    @Test
    fun secureStoreWritesReadsListsAndDeletes() = storeRoundTrip(MainActivity.SECURE_STORAGE_CHANNEL_NAME)

    /**
     * Runs the same sequence on either storage channel, so both stores must behave alike.
     */
    private fun storeRoundTrip(channel: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("success" to null, activity.call(channel, "write", mapOf("key" to "a", "value" to "1")))
        activity.call(channel, "write", mapOf("key" to "b", "value" to "2"))
        assertEquals("success" to "1", activity.call(channel, "read", mapOf("key" to "a")))
        assertEquals("success" to mapOf("a" to "1", "b" to "2"), activity.call(channel, "readAll"))
        // A call without "key" answers with the error code "missing_key".
        assertEquals("error" to "missing_key", activity.call(channel, "read", mapOf("value" to "1")))
        activity.call(channel, "delete", mapOf("key" to "a"))
        // Reading a deleted key succeeds with a null value rather than giving an error.
        assertEquals("success" to null, activity.call(channel, "read", mapOf("key" to "a")))
        // A new activity reads what the first one wrote.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("success" to "2", again.call(channel, "read", mapOf("key" to "b")))
        again.call(channel, "deleteAll")
        // After deleteAll, readAll gives an empty map, not null.
        assertEquals("success" to emptyMap<String, String>(), again.call(channel, "readAll"))
    }

    @Test
    fun utilsAnswersThePushIconOnly() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The answer is the drawable resource id.
        assertEquals("success" to R.drawable.ic_notification, activity.call("com.norredor.haven/utils", "getAndroidPushIcon"))
        // Any other method on this channel answers notImplemented.
        assertEquals("notImplemented" to null, activity.call("com.norredor.haven/utils", "other"))
    }

    @Test
    fun campaignIntentsReachExponeaAtCreateAndOnNewIntent() {
        // campaignIntents is shared between tests, so it is cleared first to count only this
        // test's intents.
        ExponeaPlugin.campaignIntents.clear()
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://haven.example/campaign?utm=1"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://haven.example/campaign?utm=2")))
        // Both the launch intent and the later intent arrive, in that order.
        assertEquals(listOf("https://haven.example/campaign?utm=1", "https://haven.example/campaign?utm=2"),
            ExponeaPlugin.campaignIntents.map { it.dataString })
    }
}
