/*
 * Moves every event write onto one HandlerThread. enqueue numbers each event on the caller's
 * thread and posts the write, and only the handler thread touches file, lastOfFile and
 * lastCreationTime. A LazyEventQueue stands for a file that has not started yet. When a file
 * starts, lastOfFile is set to the count posted so far, and once that event is written, rotate
 * records the file's time, swaps in a fresh lazy queue and asks the EventFlushScheduler to flush
 * the finished file. For example, if events 1 to 3 are posted before the first one runs, the file
 * takes 1 to 3 and event 4 starts the next file.
 */
package app.events.dispatch

import analytics.Event
import analytics.EventQueue.FileEventQueue
import analytics.EventQueue.LazyEventQueue
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.apikey.ApiKeyHolder
import app.lifecycle.EventFlushScheduler
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

/**
 * Writes each event to the current event file on its own thread and asks for a flush. A file takes
 * the events posted up to the moment it was started; then a new file takes over and the old one is
 * handed to the flush, so a file being uploaded takes no new lines.
 */
class EventQueue {
    private val thread = HandlerThread("EventDispatchThread").apply { start() }
    private val handler = Handler(thread.looper)
    private val flushScheduler = EventFlushScheduler()
    private var file: analytics.EventQueue = LazyEventQueue()
    private var lastCreationTime = Long.MIN_VALUE
    // Events posted so far, and the number of the last one that the current file takes.
    private val posted = AtomicLong()
    /**
     * Read and written only on the handler thread; posted is atomic because callers' threads
     * increment it.
     */
    private var lastOfFile = 0L

    @Synchronized
    fun enqueue(event: Event<*>) {
        // Numbering and posting happen under the same lock, so the handler receives events in
        // number order.
        val number = posted.incrementAndGet()
        handler.post {
            // Should the file's last event never run (its message dropped), the next event hands the file on.
            if (number > lastOfFile) rotate()
            try {
                if (file.creationTime == null) {
                    // A file takes the events posted up to the moment it starts: the last of them hands it on.
                    lastOfFile = posted.get()
                    // A file is named by its first event's millisecond; an event made no later than the
                    // last file's first one starts its file at the next millisecond, so no name is reused.
                    if (event.timestamp <= lastCreationTime) {
                        // Example: if the last file started at millisecond 1000 and this event is
                        // stamped 1000, the new file is named 1001.
                        val time = lastCreationTime + 1
                        file = FileEventQueue(time, File(ApiKeyHolder.context.cacheDir, "com.pelvirel.eventlayr/events/$time"))
                    }
                }
                file.enqueue(event)
            } catch (e: IOException) {
                // A failed write loses only this event; rotation below still runs, so the file is
                // handed on.
                Log.w("EventQueue", "Failed to write event: " + event.name.name, e)
            }
            if (number == lastOfFile) rotate()
        }
    }

    private fun rotate() {
        // A file that never started has no creationTime, so nothing is flushed and the current
        // file stays.
        val creationTime = file.creationTime ?: return
        lastCreationTime = creationTime
        file = LazyEventQueue()
        flushScheduler.postFlush(creationTime)
    }

    /** Writes the events already posted, then stops the thread. */
    fun shutdownAndWait() {
        // quitSafely lets messages already posted run first, and join waits for them. Posts made
        // after the quit are not run.
        thread.quitSafely()
        thread.join()
    }
}
