package today.betters.artofgoodlife.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

/**
 * Stand-in for the remote sync endpoint, which can't be reached from here: a small HTTP server on
 * this machine that serves GET and POST /api/sync for the one passcode that it was started with,
 * and keeps what is pushed in memory, per book id. Port 0 takes a free port.
 */
class SyncServer(private val passcode: String, port: Int = 0) {
    private val books = JsonObject()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many pushes were stored. */
    val pushCount = AtomicInteger()

    val baseUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/sync") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val code = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("code=") }
            ?.let { URLDecoder.decode(it.removePrefix("code="), "UTF-8") }
        val (status, body) = when {
            code != passcode -> 401 to """{"error":"unknown passcode"}"""
            exchange.requestMethod == "GET" -> 200 to synchronized(books) {
                JsonObject().apply { add("books", books.deepCopy()) }.toString()
            }
            exchange.requestMethod == "POST" -> runCatching {
                store(JsonParser.parseReader(InputStreamReader(exchange.requestBody, Charsets.UTF_8)).asJsonObject)
            }.fold({ 200 to """{"ok":true}""" }, { 400 to """{"error":"invalid body"}""" })
            else -> 405 to """{"error":"method not allowed"}"""
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Every push sends the book's full progress (replace true), so it takes that book's entry whole. */
    private fun store(pushed: JsonObject) = synchronized(books) {
        books.add(pushed.get("book_id").asString, pushed)
        pushCount.incrementAndGet()
    }
}
