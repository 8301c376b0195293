/*
 * End-to-end Robolectric tests of analytics events. Tracked events are written as JSON lines to
 * files under the cache directory and uploaded over HTTPS to a local server, either EventService
 * or a handler made with HttpsStandIn. The tests cover rate limits and their drop reports, retry
 * after a failed upload, a new file while one is uploading, chunks of 100 that keep every file
 * when one fails, and closing each file's reader. Each test starts the process with an empty event
 * directory and stops the service afterwards, and ShadowSystemClock moves Robolectric's clock
 * forward where the code waits on time.
 */
package app.events

import analytics.EventDefinition
import analytics.Property
import analytics.PropertyBag
import app.analytics.AnalyticsTracker
import app.apikey.ApiKeyHolder
import app.events.limit.RateLimit
import com.norredor.haven.AppProcess
import com.norredor.haven.MainActivity
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import standin.EventService
import standin.HttpsStandIn
import standin.HttpsStandIn.baseUrl
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.HttpsURLConnection

/** Events from AnalyticsTracker.trackEvent (as MapBundle records them) to the event service. */
@RunWith(RobolectricTestRunner::class)
class EventPathTest {
    /**
     * Lets each test declare its own event name with its own rate limit.
     */
    private class Definition(name: String, limit: RateLimit) : EventDefinition<PropertyBag>(name, limit)

    private val tracker = AnalyticsTracker.instance
    private val eventDir get() = File(ApiKeyHolder.context.cacheDir, "com.pelvirel.eventlayr/events")
    /**
     * listFiles returns null when the directory is absent, hence orEmpty. Sorting by name fixes
     * the order in which listings compare.
     */
    private val eventFiles get() = eventDir.listFiles().orEmpty().sortedBy { it.name }

    private fun bag(n: Int) = PropertyBag(Property.intProperty("n", n))
    private fun JSONObject.attributes() = getJSONObject("attributes")
    private fun JSONObject.property(name: String) = attributes().getJSONObject("properties").get(name)
    /** The "n" of each event of [name], and the drop reports for [name] as "dropped <count>". */
    private fun List<JSONObject>.of(name: String) = mapNotNull {
        // Events of other names, and drop reports about other names, map to null and are left out.
        // For example, n = 0, 1, 2 followed by a drop report of 1 gives [0, 1, 2, "dropped 1"].
        when {
            it.attributes().getString("eventName") == name -> it.property("n")
            it.attributes().getString("eventName") == "DroppedEvents" && it.property("eventName") == name ->
                "dropped ${it.property("droppedEventCount")}"
            else -> null
        }
    }
    /**
     * Reads every line of every event file as a JSON object, straight from disk and without
     * uploading anything.
     */
    private fun recorded() = eventFiles.flatMap { it.readLines() }.map(::JSONObject)
    /** The event files that hold events of [name]; other tests' maps may still record events of their own. */
    private fun filesOf(name: String) = eventFiles.filter { f -> f.readLines().map(::JSONObject).of(name).isNotEmpty() }

    /**
     * The check is tried before each 20 ms sleep, so a check that already holds returns at once.
     * The assert fails only once ten seconds pass without the check holding.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Before
    fun startProcess() {
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStandIn.sslContext.socketFactory)
        AppProcess.start()
        // The directory is emptied so that files left by earlier tests are not counted.
        eventDir.deleteRecursively()
    }

    @After
    fun stopService() {
        EventService.stop()
        // Recorded batches are cleared so that the next test's service starts with none.
        EventService.batches.clear()
    }

    /** Starts and stops the app: flush requests then wait for the next start, and files stay. */
    private fun stopApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
    }

    @Test
    fun trackedEventsReachTheServiceWhileTheAppIsStarted() {
        val url = EventService.start()
        // This points uploads at the service just started.
        System.setProperty("eventservice.baseUrl", url)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewed = Definition("test.viewed", RateLimit(3, 1, SECONDS))
        // Three are allowed per second, so events 0, 1 and 2 are kept and event 3 is dropped.
        repeat(4) { tracker.trackEvent(viewed, bag(it)) }
        // The test also waits for the files to be gone, so the upload has completed and not merely
        // been received.
        waitUntil("three events uploaded") { EventService.events.of("test.viewed").size == 3 && eventFiles.isEmpty() }
        assertEquals(listOf(0, 1, 2), EventService.events.of("test.viewed"))

        // The fourth was past the limit: once its window is over, a drop report is recorded instead.
        Thread.sleep(1100)
        // Both clocks are moved past the 1 s window: the real one by the 1.1 s sleep and
        // Robolectric's by 2 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        waitUntil("drop report uploaded") { EventService.events.of("test.viewed").size == 4 && eventFiles.isEmpty() }
        assertEquals(listOf(0, 1, 2, "dropped 1"), EventService.events.of("test.viewed"))

        // With the service down the upload fails and the file stays; the retry a minute later sends it.
        EventService.stop()
        tracker.trackEvent(viewed, bag(4))
        waitUntil("event file") { eventFiles.isNotEmpty() }
        Thread.sleep(500)
        // Event 4 is still on disk after the failed attempt.
        assertEquals(listOf(4), recorded().of("test.viewed"))
        // The service restarts on the same port, so the URL already set still reaches it.
        EventService.start(URI(url).port)
        // 61 s is past the one-minute retry delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        waitUntil("retried upload") { EventService.events.of("test.viewed").size == 5 && eventFiles.isEmpty() }
        assertEquals(listOf(0, 1, 2, "dropped 1", 4), EventService.events.of("test.viewed"))
        app.pause().stop()
    }

    @Test
    fun theRateLimitWindowSlides() {
        // The app is stopped first so that the events stay in files, where recorded() can read
        // them.
        stopApp()
        // Two are allowed per second: events 0 and 1 are kept, events 2 and 3 dropped, and event 4
        // comes after the window, which gives 0, 1, 4 and "dropped 2".
        val moved = Definition("test.moved", RateLimit(2, 1, SECONDS))
        repeat(4) { tracker.trackEvent(moved, bag(it)) }
        waitUntil("two events written") { recorded().of("test.moved") == listOf(0, 1) }
        // Once the window has passed, events are taken again, and both drops are reported as one.
        Thread.sleep(1100)
        tracker.trackEvent(moved, bag(4))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        waitUntil("drop report") { recorded().of("test.moved").size == 4 }
        // The result is compared as a set, since event 4 and the drop report may land in either
        // order.
        assertEquals(setOf(0, 1, 4, "dropped 2"), recorded().of("test.moved").toSet())
    }

    @Test
    fun aFileBeingUploadedTakesNoNewLines() {
        // uploading signals that the server has received a zoomed event, and release lets the
        // server answer.
        val uploading = CountDownLatch(1)
        val release = CountDownLatch(1)
        val sent = mutableListOf<Any>()
        val server = HttpsStandIn.start(0) { exchange: HttpExchange ->
            exchange.use {
                val data = JSONObject(it.requestBody.reader().readText()).getJSONArray("data")
                val zoomed = (0 until data.length()).map { i -> data.getJSONObject(i) }.of("test.zoomed")
                if (zoomed.isNotEmpty()) {
                    uploading.countDown()
                    // The handler blocks for up to 10 s, keeping the first file's upload open
                    // while the second event is tracked.
                    release.await(10, SECONDS)
                }
                // sent collects the zoomed n values in the order the requests finish.
                sent.addAll(zoomed)
                // A length of −1 sends the 200 status with no response body.
                it.sendResponseHeaders(200, -1)
            }
        }
        System.setProperty("eventservice.baseUrl", server.baseUrl())
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val zoomed = Definition("test.zoomed", RateLimit.default)
            tracker.trackEvent(zoomed, bag(0))
            assertTrue(uploading.await(10, SECONDS))
            // The first file is being uploaded: the next event goes to a new file, deleted only once sent.
            tracker.trackEvent(zoomed, bag(1))
            // Two files must now hold zoomed events: the one being uploaded and the new one.
            waitUntil("second file") { filesOf("test.zoomed").size == 2 }
            release.countDown()
            waitUntil("both uploaded") { sent.size == 2 && filesOf("test.zoomed").isEmpty() }
            // The order is asserted: event 0 from the first file comes before event 1.
            assertEquals(listOf<Any>(0, 1), sent)
        } finally {
            // The app and server are stopped even when an assert above fails.
            app.pause().stop()
            server.stop(0)
        }
    }

    @Test
    fun uploadsChunksOf100AndKeepsTheFilesAfterAFailedChunk() {
        eventDir.mkdirs()
        // File 1000 holds events 0 to 149, one per line.
        File(eventDir, "1000").writeText((0 until 150).joinToString("") { "{\"n\":$it}\n" })
        // One line may hold several events joined by commas.
        File(eventDir, "2000").writeText((150 until 248).joinToString("") { "{\"n\":$it}\n" } + "{\"n\":248},{\"n\":249}\n")
        File(eventDir, "3000").writeText("{\"n\":250}\n")
        val chunks = mutableListOf<List<Int>>()
        // failing is the 1-based number of the request that gets a 500; with 0 every request
        // succeeds, because chunks.size is at least 1 when it is compared.
        var failing = 2
        val server = HttpsStandIn.start(0) { exchange: HttpExchange ->
            exchange.use {
                val data = JSONObject(it.requestBody.reader().readText()).getJSONArray("data")
                chunks += (0 until data.length()).map { i -> data.getJSONObject(i).getInt("n") }
                // The chunk is added before the comparison, so chunks.size is this request's
                // number.
                it.sendResponseHeaders(if (chunks.size == failing) 500 else 200, -1)
            }
        }
        System.setProperty("eventservice.baseUrl", server.baseUrl())
        try {
            // The second chunk fails: the third is not sent, and every file stays.
            assertFalse(EventUploader().uploadEventsBefore(2000))
            assertEquals(listOf(100, 100), chunks.map { it.size })
            assertEquals(listOf("1000", "2000", "3000"), eventFiles.map { it.name })

            // The next flush sends all the events up to the cutoff again, in order, and deletes their files.
            chunks.clear()
            failing = 0
            assertTrue(EventUploader().uploadEventsBefore(2000))
            // All 250 events go again as 100, 100 and 50, in their file order.
            assertEquals(listOf(100, 100, 50), chunks.map { it.size })
            assertEquals((0 until 250).toList(), chunks.flatten())
            // File 3000 lies past the cutoff, so it is neither sent nor deleted.
            assertEquals(listOf("3000"), eventFiles.map { it.name })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun batchesCloseTheReaderOfEachFile() {
        // Records each file's n in the order its reader is closed.
        val closed = mutableListOf<Int>()
        val files = (0..1).map { n ->
            object : ReadableFile {
                override fun lineReader() = object : LineReader {
                    var line: String? = "{\"n\":$n}"
                    // The single line is returned once; after that the reader gives null, which
                    // ends the file.
                    override fun readLine() = line.also { line = null }
                    override fun close() { closed += n }
                }
                override fun delete() {}
            }
        }
        // use closes the batches after forEach has drained them all.
        ReadableFileBatch(files).toJsonBatches(100).use { it.forEach { } }
        // Each reader is closed exactly once, in file order.
        assertEquals(listOf(0, 1), closed)
    }
}
