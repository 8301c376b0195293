package app.events.limit

import analytics.Event
import analytics.EventDefinition
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.analytics.AnalyticsTracker
import app.events.dispatch.EventQueue
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

/**
 * Limits events per EventDefinition to maxCount within a sliding window of windowMillis. All window
 * state is read and written only on handlerThread, so it needs no locking.
 */
class EventRateLimiter {

    /**
     * Random message codes tell the two kinds of message on this handler apart. Each rate-limiter
     * instance gets its own codes.
     */
    private val eventWhat: Int = Random.nextInt()
    private val eventNameWhat: Int = Random.nextInt()
    private val handlerThread = HandlerThread("EventRateLimitingThread").apply { start() }
    private val eventWindows: MutableMap<EventDefinition<*>, MutableList<EventRecord>> = mutableMapOf()
    private val eventQueue = EventQueue()
    private val handler = object : Handler(handlerThread.looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == eventWhat) {
                val event = msg.obj as Event<*>
                val eventName = event.name
                val records = eventWindows.getOrPut(eventName) { mutableListOf() }
                // The window is measured back from the event's own timestamp. For example, with
                // windowMillis 60000 and an event at 100000, only records newer than 40000 count.
                val currentRecords = records.filter { it.timestamp > event.timestamp - eventName.rateLimit.windowMillis }.toMutableList()
                // Records that left the window are pruned, unless they carry drops still to report.
                records.retainAll { it in currentRecords || it.count > 0 }
                // At the limit the event is not enqueued. The drop is charged to the oldest record
                // in the window.
                if (currentRecords.size >= eventName.rateLimit.maxCount) {
                    val min = currentRecords.minBy { it.timestamp }
                    min.count++
                    removeMessages(eventNameWhat, eventName)
                    sendMessageDelayed(obtainMessage(eventNameWhat, eventName), min.timestamp + eventName.rateLimit.windowMillis - System.currentTimeMillis())
                } else {
                    // An accepted event starts at count 0. Only drops raise it.
                    records.add(EventRecord(event.timestamp))
                    eventQueue.enqueue(event)
                }
            } else if (msg.what == eventNameWhat) {
                val eventName = msg.obj as EventDefinition<*>
                // The entry exists because cleanups are sent only after getOrPut created it, and
                // entries are never removed.
                val eventRecords = eventWindows[eventName]!!
                val now = System.currentTimeMillis()
                val old = eventRecords.filter { it.timestamp <= now - eventName.rateLimit.windowMillis }
                eventRecords.removeAll(old)
                // Sum of the drops charged to the records that expired.
                val droppedEvents = old.fold(0) { acc, it -> acc + it.count }
                if (droppedEvents > 0) {
                    AnalyticsTracker.instance.trackEvent(AnalyticsChannel.DROPPED_EVENTS, DroppedEventsEvent(eventName, droppedEvents))
                }
            }
        }
    }

    /**
     * quitSafely still handles messages already due, so the latch releases once earlier posts are
     * processed. Delayed cleanups are discarded, so their drop counts are never reported. The queue
     * shuts down last so accepted events reach it first.
     */
    fun stop() {
        val latch = CountDownLatch(1)
        handler.post { latch.countDown() }
        handlerThread.quitSafely()
        latch.await()
        eventQueue.shutdownAndWait()
    }

    /**
     * Any thread may call this. The work happens later on handlerThread.
     */
    fun post(event: Event<*>) {
        handler.sendMessage(handler.obtainMessage(eventWhat, event))
    }

    /**
     * count is the number of events dropped while this record was the oldest in its window.
     */
    class EventRecord(val timestamp: Long) {
        var count: Int = 0
    }

}
