/*
 * Checks that MessageService forwards an incoming FCM message's data and each new token to
 * ExponeaPlugin's recording lists. The manifest providers are started first.
 */
package com.norredor.haven

import com.exponea.ExponeaPlugin
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageServiceTest {
    @Before
    fun startProcess() = AppProcess.start()

    @Test
    fun pushDataReachesExponea() {
        // remoteMessages is shared between tests, so it is cleared before the message is
        // delivered.
        ExponeaPlugin.remoteMessages.clear()
        val service = Robolectric.buildService(MessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("haven@fcm").addData("title", "Hi").addData("url", "haven://x").build())
        // The message's data pairs arrive as one plain map.
        assertEquals(listOf(mapOf("title" to "Hi", "url" to "haven://x")), ExponeaPlugin.remoteMessages)
    }

    @Test
    fun newTokenReachesExponea() {
        // tokens is shared between tests, so it is cleared first.
        ExponeaPlugin.tokens.clear()
        Robolectric.buildService(MessageService::class.java).create().get().onNewToken("token-1")
        assertEquals(listOf("token-1"), ExponeaPlugin.tokens)
    }
}
