/*
 * Persists events as newline-separated JSON in a cache file, one file per queue, named after the
 * first event's timestamp. LazyEventQueue creates its FileEventQueue only when the first event
 * arrives, so a queue that never receives events creates no file.
 */
package analytics

import android.util.Log
import app.events.LineReader
import app.events.ReadableFile
import app.apikey.ApiKeyHolder
import java.io.File
import org.json.JSONException

sealed interface EventQueue {
    fun enqueue(event: Event<*>): Boolean
    val creationTime: Long?

    class LazyEventQueue() : EventQueue {
        private var delegate: FileEventQueue? = null

        override val creationTime: Long?
            get() = delegate?.creationTime

        override fun enqueue(event: Event<*>): Boolean {
            // Copying the mutable field into a local lets Kotlin smart-cast it to non-null.
            val queue = delegate
            if (queue != null) return queue.enqueue(event)
            else {
                delegate = FileEventQueue(event)
                return true
            }
        }
    }

    class FileEventQueue(
        override val creationTime: Long,
        val file: File
    ) : EventQueue, ReadableFile {
        // The first event overwrites the file, later ones are appended.
        private var fresh: Boolean = true

        /**
         * Derives the path from the event's timestamp, creates the folders and the file, and then
         * writes this event, so a new queue always starts with one line.
         */
        constructor(event: Event<*>) : this(
            event.timestamp, File(
                ApiKeyHolder.context.cacheDir,
                "com.pelvirel.eventlayr/events/" + event.timestamp
            )
        ) {
            file.parentFile?.mkdirs()
            file.createNewFile()
            enqueue(event)
        }

        override fun enqueue(event: Event<*>): Boolean {
            try {
                if (fresh) {
                    file.writeText(event.toJson().toString() + "\n")
                    fresh = false
                } else {
                    file.appendText(event.toJson().toString() + "\n")
                }
            } catch (e: JSONException) {
                Log.w("EventQueue", "Failed to enqueue event: " + event.name, e)
            }

            return false
        }

        override fun lineReader(): LineReader {
            return LineReader.create(file)
        }

        override fun delete() {
            file.delete()
        }

    }
}
