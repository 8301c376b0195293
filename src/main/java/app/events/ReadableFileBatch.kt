/*
 * Turns a list of cached event files into JSON request bodies, produced one by one as they are
 * pulled. Lines are read from each file and split into event strings. Each string is parsed, and
 * unparsable ones are printed and dropped. The events are then grouped by batchSize, and each
 * group is wrapped as an object whose "data" key holds the events as an array. For example, 250
 * valid events with batchSize 100 yield three objects holding 100, 100 and 50 events.
 */
package app.events

import app.events.CloseableMapIterator.Companion.wrap
import app.events.LineIterator.Companion.lines
import app.events.MappingIterator.Companion.wrap as map
import app.events.NonNullMappingIterator.Companion.wrap as mapNotNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds a collection of [ReadableFile]s and provides access to those files' contents.
 */
class ReadableFileBatch(val readableFiles: List<ReadableFile>) {
    fun deleteAll() {
        readableFiles.forEach { it.delete() }
    }

    fun toJsonBatches(batchSize: Int): CloseableIterator<JSONObject> {
        /** this is all evaluated lazily **/
        return readableFiles
            .iterator()
            .wrap { it.lineReader() }
            .let {
                FlatMapIterator.create(it) { reader -> reader.lines() }
            }
            .let {
                FlatMapIterator.create(it) { line -> EventJsonSplitter.split(line) }
            }
            .mapNotNull {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            }
            .let {
                // Grouping draws every chunk from the same parsed stream, which is why the map
                // below empties each chunk before the next is requested.
                LimitedSequence.create(it, batchSize)
            }
            .map {
                JSONObject().also { obj ->
                    val eventArray = JSONArray()
                    while (it.hasNext()) {
                        eventArray.put(it.next())
                    }
                    obj.put("data", eventArray)
                }
            }
    }
}
