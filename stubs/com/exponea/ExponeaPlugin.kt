// Stand-in for the Exponea Flutter plug-in (a marketing service): keeps and prints what the app
// hands it.
package com.exponea

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

class ExponeaPlugin {
    companion object {
        val campaignIntents = mutableListOf<Intent>()
        val tokens = mutableListOf<String>()
        val remoteMessages = mutableListOf<Map<String, String>>()

        @JvmStatic
        fun handleCampaignIntent(intent: Intent?, context: Context) {
            if (intent == null) return
            campaignIntents += intent
            println("exponea campaign-intent ${intent.action} ${intent.dataString}")
        }

        @JvmStatic
        fun handleNewGmsToken(context: Context, token: String) {
            tokens += token
            println("exponea token $token")
        }

        @JvmStatic
        fun handleRemoteMessage(context: Context, messageData: Map<String, String>, manager: NotificationManager) {
            remoteMessages += messageData
            println("exponea push $messageData")
        }
    }
}
