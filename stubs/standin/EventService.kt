// Stand-in for the event service that EventUploader posts to: takes POST /v3/events with
// {"data": [event objects]}, keeps and prints the events, answers 202, and refuses any other body
// with 400.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import standin.HttpsStandIn.baseUrl
import java.net.HttpURLConnection
import java.util.Collections

object EventService {
    /** The events of each request taken, in order. */
    val batches: MutableList<List<JSONObject>> = Collections.synchronizedList(mutableListOf())
    val events: List<JSONObject> get() = synchronized(batches) { batches.flatten() }
    private var server: HttpsServer? = null

    /** Starts the service on loopback ([port] 0: a free one); returns its base URL. */
    fun start(port: Int = 0): String = HttpsStandIn.start(port) { it.use(::take) }.also { server = it }.baseUrl()

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun take(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/v3/events") return exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1)
        val batch = try {
            val data = JSONObject(exchange.requestBody.reader().readText()).getJSONArray("data")
            (0 until data.length()).map { data.getJSONObject(it) }
        } catch (e: JSONException) {
            return exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1)
        }
        batches += batch
        batch.forEach { println("event-service event $it") }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, -1)
    }
}
