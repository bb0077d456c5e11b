package mx.syvibex.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Serves the body that [routes] gives for a path and query (null: 404) and counts the requests. */
class FixtureServer(private val routes: (String) -> String?) : AutoCloseable {
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val key = exchange.requestURI.toString()
            hits.merge(key, 1, Int::plus)
            val body = routes(key)?.toByteArray()
            // A length of -1 sends a 404 with no body; otherwise the exact byte count of the body
            // is declared.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Sums the hits of every URI that starts with the prefix, whatever query follows it.
     */
    fun hitsOf(prefix: String) = hits.filterKeys { it.startsWith(prefix) }.values.sum()

    override fun close() = server.stop(0)
}

const val SITE = "/apis/site/v2/sports/soccer/mex.1"
