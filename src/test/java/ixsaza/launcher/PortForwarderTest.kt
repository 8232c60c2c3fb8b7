/*
 * Starts small line-echo servers on two loopback addresses that share one port, and checks that
 * PortForwarder relays a local client to whichever target it currently has. world() tags each
 * reply with a server name so a reply shows who answered, and ask() sends one line over a new
 * connection and reads one line back.
 */
package ixsaza.launcher

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PortForwarderTest {
    /** A server on [host] that answers each line with its own name and the line. */
    private fun world(host: String, port: Int, name: String) = ServerSocket(port, 50, InetAddress.getByName(host)).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server is closed, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use { s.getInputStream().bufferedReader().forEachLine { line -> s.getOutputStream().write("$name:$line\n".toByteArray()) } }
                }
            }
        }
    }

    private fun ask(port: Int, line: String): String = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("$line\n".toByteArray())
        s.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun `bytes go both ways, and a new target takes the next connections`() {
        // Borrows a free port number and releases it, then reuses it on three loopback addresses,
        // so only the address tells them apart.
        val port = ServerSocket(0).use { it.localPort }
        val one = world("127.0.0.2", port, "one")
        val two = world("127.0.0.3", port, "two")
        val relay = assertNotNull(PortForwarder.start("127.0.0.1", port, "127.0.0.2", port))
        relay.use {
            assertEquals("one:hello", ask(port, "hello"))
            // Retargeting after the first exchange sends the next connection to server two.
            relay.target("127.0.0.3")
            assertEquals("two:again", ask(port, "again"))
        }
        one.close(); two.close()
    }

    @Test
    fun `a taken local port gives no forwarder`() {
        // With the local port already bound, start returns null instead of throwing.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { taken ->
            assertNull(PortForwarder.start("127.0.0.1", taken.localPort, "127.0.0.2", taken.localPort))
        }
    }
}
