/*
 * Measures whether a node can be reached, and how fast, by timing a TCP connect to its host and
 * port on the IO dispatcher. measurePing reduces an http/https URL to its host name, runs
 * measureTcpPing under a three-second timeout, and turns the elapsed milliseconds or null into a
 * PingResult. Every timeout or exception ends up as an unreachable result with a fixed error
 * message.
 */
package io.gardenia.android.app.subscription.domain

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class PingMeasurer {

    /**
     * measurePing sets pingMs only when isReachable is true, and sets error only when it is false.
     */
    data class PingResult(
        val nodeId: Long,
        val host: String,
        val pingMs: Long?,
        val isReachable: Boolean,
        val error: String? = null
    )

    suspend fun measurePing(
        nodeId: Long,
        host: String,
        port: Int
    ): PingResult = withContext(Dispatchers.IO) {
        val hostname = extractHostname(host)
        println("PingMeasurer: Measuring ping for $hostname:$port (nodeId: $nodeId)")

        // Try measuring ping with timeout of 3 seconds
        val result = withTimeoutOrNull(3000L) {
            measureTcpPing(hostname, port)
        }

        if (result != null) {
            println("PingMeasurer: Success for $hostname - ${result}ms")
            PingResult(
                nodeId = nodeId,
                host = host,
                pingMs = result,
                isReachable = true
            )
        } else {
            println("PingMeasurer: No success on tested ports (timeout or all null)")
            PingResult(
                nodeId = nodeId,
                host = host,
                pingMs = null,
                isReachable = false,
                error = "Host not reachable on tested ports"
            )
        }
    }

    private fun extractHostname(host: String): String {
        return try {
            if (host.startsWith("http://") || host.startsWith("https://")) {
                URL(host).host
            } else {
                host
            }
        } catch (e: Exception) {
            // A malformed URL falls back to the raw input string.
            host
        }
    }

    private suspend fun measureTcpPing(hostname: String, port: Int): Long? {
        return try {
            withTimeout(3.toDuration(DurationUnit.SECONDS)) {
                // The measured time covers name resolution in InetSocketAddress as well as the TCP
                // handshake.
                val startTime = System.currentTimeMillis()
                Socket().use {
                    // The socket's own 3000 ms limit bounds this blocking call, because coroutine
                    // timeouts cannot interrupt it.
                    it.connect(InetSocketAddress(hostname, port), 3000)
                }
                val endTime = System.currentTimeMillis()
                endTime - startTime
            }
        } catch (e: Throwable) {
            null
        }
    }
}
