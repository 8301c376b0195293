/*
 * Batches upload requests onto one background HandlerThread. Each enqueue posts an event message
 * carrying a cache time. The handler keeps the largest time seen and asks EventUploader to upload
 * everything created at or before it. A failed upload arms one retry FLUSH_DELAY_MS later.
 * lastScheduledTime is read and written only inside handleMessage, so only the flush thread
 * touches it.
 */
package app.events

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.util.LongWrapper
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class EventFlushScheduler {
    companion object {
        val FLUSH_DELAY_MS = TimeUnit.MINUTES.toMillis(1)
    }

    private val MSG_EVENT = Random.nextInt()
    private val MSG_FLUSH = Random.nextInt()
    private val MSG_CANCEL = Random.nextInt()

    private val flushThread: HandlerThread = HandlerThread("EventFlushThread").apply { start() }
    private val uploader = EventUploader()
    private val handler: Handler /* See init{} */

    init {
        handler = object : Handler(flushThread.looper) {
            private var lastScheduledTime: Long? = null

            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_CANCEL -> {
                        removeMessages(MSG_EVENT)
                        removeMessages(MSG_FLUSH)
                        return
                    }
                    MSG_EVENT -> {
                        // Keeping the maximum means an older time never shrinks the cutoff; times
                        // 5000 then 3000 leave 5000.
                        lastScheduledTime = maxOf(lastScheduledTime ?: Long.MIN_VALUE, (msg.obj as LongWrapper).value())
                    }
                }
                // now either MSG_EVENT or MSG_FLUSH, so flush
                val lts = lastScheduledTime
                // A flush that arrives before any event finds lts null and does nothing. A false
                // result means some batch was not uploaded, so a retry is scheduled with the same
                // or a later cutoff.
                if (lts != null && !uploader.uploadEventsBefore(lts)) {
                    scheduleFlush()
                }
            }
        }
    }

    fun scheduleFlush() {
        // A retry is posted only when no event or flush is already queued, so there is at most one
        // pending flush; a queued event triggers its own upload anyway.
        if (!handler.hasMessages(MSG_EVENT) && !handler.hasMessages(MSG_FLUSH)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_FLUSH), FLUSH_DELAY_MS)
        }
    }

    fun enqueue(lastCacheTime: Long) {
        handler.sendMessage(handler.obtainMessage(MSG_EVENT, LongWrapper(lastCacheTime)))
    }

    fun shutdown() {
        // quitSafely still handles messages already due, but drops delayed flushes that are not
        // yet due.
        flushThread.quitSafely()
    }
}
