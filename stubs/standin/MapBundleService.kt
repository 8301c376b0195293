// Stand-in for the map-bundle service that MapBundleDownloader asks for maps. It serves the bundles
// of a data folder: <folder>/<map id>/versions lists the map's versions, oldest first, and each
// <folder>/<map id>/<version>/ holds that version's files.
// GET /v2/map-bundle/<id>/version/latest/format/<fmt>: a zip of the latest version's files.
// GET /v2/map-bundle-delta/<id>/current/<version>/target/latest/format/<fmt>: 304 when <version> is
// the latest, else a zip with manifest.json {"files": [every file of the latest, each led by "/"]}
// and, under new/, the files that <version> lacks or holds otherwise.
// A map or version it does not hold: 404 with {"error": {"flags": [], "reason": "..."}}; an
// X-API-Key that is not one of keys: 401 with the flag invalid_api_key. Requests without a key are
// served. Each map is held in one format, which is served whatever format is asked for.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import standin.HttpsStandIn.baseUrl
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object MapBundleService {
    /** The API keys it knows. */
    var keys: Set<String> = setOf("haven-map-key")
    private var server: HttpsServer? = null
    private val whole = Regex("/v2/map-bundle/([^/]+)/version/latest/format/[^/]+")
    private val delta = Regex("/v2/map-bundle-delta/([^/]+)/current/([^/]+)/target/latest/format/[^/]+")

    /** Starts the service on loopback ([port] 0: a free one) over [folder]; returns its base URL. */
    fun start(folder: File, port: Int = 0): String =
        HttpsStandIn.start(port) { it.use { exchange -> serve(exchange, folder) } }.also { server = it }.baseUrl()

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange, folder: File) {
        val path = exchange.requestURI.path
        println("map-bundle-service ${exchange.requestMethod} $path")
        if (exchange.requestMethod != "GET") return exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1)
        val key = exchange.requestHeaders.getFirst("X-API-Key")
        if (key != null && key !in keys) return error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_api_key", "Invalid API key")
        val (id, current) = whole.matchEntire(path)?.let { it.groupValues[1] to null }
            ?: delta.matchEntire(path)?.let { it.groupValues[1] to it.groupValues[2] }
            ?: return error(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, "No such resource")
        val versions = File(folder, "$id/versions").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }
            ?: return error(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, "Unknown map $id")
        val latest = File(folder, "$id/${versions.last()}")
        val files = latest.walk().filter { it.isFile }.map { it.relativeTo(latest).invariantSeparatorsPath }.sorted().toList()
        val zip = when (current) {
            null -> zip(files.associateWith { File(latest, it).readBytes() })
            !in versions -> return error(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, "Unknown version $current of map $id")
            versions.last() -> return exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_MODIFIED, -1)
            else -> {
                val changed = files.filter { !File(folder, "$id/$current/$it").let { old -> old.isFile && old.readBytes().contentEquals(File(latest, it).readBytes()) } }
                zip(mapOf("manifest.json" to JSONObject().put("files", JSONArray(files.map { "/$it" })).toString().toByteArray()) +
                    changed.associate { "new/$it" to File(latest, it).readBytes() })
            }
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, zip.size.toLong())
        exchange.responseBody.write(zip)
    }

    private fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun error(exchange: HttpExchange, code: Int, flag: String?, reason: String) {
        val body = JSONObject().put("error", JSONObject().put("flags", JSONArray(listOfNotNull(flag))).put("reason", reason))
            .toString().toByteArray()
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
