package app.events

import analytics.EventQueue
import app.apikey.ApiKeyHolder
import java.io.File
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class EventUploader {
    /**
     * The URL to use when uploading Events. The system property eventservice.baseUrl points it at
     * another host, e.g. a stand-in on this machine.
     */
    val endpointUrl: String get() = System.getProperty("eventservice.baseUrl", "https://api.eventservice.example") + "/v3/events"

    /**
     * Stops at the first false, so batches after a failed upload are not sent.
     */
    private fun <T> Iterator<T>.allMatch(predicate: (T) -> Boolean): Boolean {
        while (hasNext()) {
            if (!predicate(next())) {
                return false
            }
        }
        return true
    }

    /**
     * Attempts to upload all previously cached Events to the server endpoint.
     *
     * @param maxCreationTime Upload all Events that were created at or before this time.
     *
     * @return `true` if all Events were successfully uploaded or if no Events to upload were found.
     */
    fun uploadEventsBefore(maxCreationTime: Long): Boolean {
        // Returns true when listFiles gives null, or when no file qualifies.
        return ApiKeyHolder.context.cacheDir.let { dir ->
            File(dir, "com.pelvirel.eventlayr/events/").listFiles()
        }?.mapNotNull {
            // Only files whose name parses as a Long are used; that number is their creation time.
            it.name.toLongOrNull()?.let { creationTime -> EventQueue.FileEventQueue(creationTime, it) }
        }?.filter {
            // Inclusive: a file created exactly at maxCreationTime is uploaded.
            it.creationTime <= maxCreationTime
        }?.takeIf {
            // Only proceed if there are actually some files to upload
            it.isNotEmpty()
        }?.let {
            // Each request carries at most 100 events, and use closes the batch iterator before
            // any deletion.
            ReadableFileBatch(it).let { batch ->
                batch.toJsonBatches(100).use { jsonBatches ->
                    jsonBatches.allMatch { eventFlushBatch ->
                        var conn: HttpsURLConnection? = null
                        try {
                            conn = (URL(endpointUrl).openConnection() as HttpsURLConnection)

                            // Without a key, the request is still sent, with no X-API-Key header.
                            ApiKeyHolder.apiKey?.let {
                                conn.setRequestProperty("X-API-Key", it)
                            }
                            conn.requestMethod = "POST"
                            conn.doOutput = true
                            // use closes the writer and the output stream once the body is
                            // written.
                            conn.outputStream.use { os ->
                                OutputStreamWriter(os).use { writer ->
                                    writer.write(eventFlushBatch.toString())
                                    writer.flush()
                                }
                            }

                            // Only a 2xx code counts as uploaded; any other code stops the
                            // remaining batches.
                            conn.responseCode.let { rc ->
                                when (rc) {
                                    in 100 until 200 -> false
                                    in 300 until 400 -> false
                                    in 200 until 300 -> true
                                    else -> false
                                }
                            }
                        } catch (e: Exception) {
                            // log the failure and report the batch as not uploaded
                            e.printStackTrace()
                            // Any exception, network or otherwise, marks this batch as not
                            // uploaded.
                            false
                        } finally {
                            // release the connection and close its streams, ignoring failures
                            conn?.disconnect()
                            // Reading a stream after disconnect can throw, so each close is
                            // guarded on its own.
                            try {
                                conn?.inputStream?.close()
                            } catch (e: Exception) {
                            }
                            try {
                                conn?.errorStream?.close()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }.also { uploaded ->
                    if (uploaded) {
                        // Files are deleted only if every batch succeeded. After a partial failure
                        // they are all kept, so batches already sent are sent again on retry.
                        batch.deleteAll()
                    }
                }
            }
        } ?: true
    }
}
