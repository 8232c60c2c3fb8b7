package ixsaza.launcher

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Copies raw bytes between a local listening port and a remote host, which can be changed while
 * the forwarder is running.
 */
class PortForwarder private constructor(
    private val listener: ServerSocket,
    host: String,
    private val port: Int,
) : Closeable {
    /**
     * Volatile because the relay threads read host while target() writes it from another thread.
     */
    @Volatile
    private var host: String = host

    /**
     * Point every connection from now on at [newHost].
     */
    fun target(newHost: String) {
        // Connections already open keep their old remote; only later accepts use the new host.
        host = newHost
        LauncherLog.log("Relay: now forwarding to $newHost:$port")
    }

    override fun close() = listener.close()

    private fun acceptLoop() {
        // Closing the listener makes accept() throw, which ends this loop and its thread.
        while (!listener.isClosed) {
            val client = try {
                listener.accept()
            } catch (e: Exception) {
                return
            }
            daemon {
                try {
                    val remote = Socket()
                    // Host is read when each connection starts; a connect taking over 10 seconds
                    // fails.
                    remote.connect(InetSocketAddress(host, port), 10_000)
                    LauncherLog.log("Relay: client connection forwarded to $host:$port")
                    client.tcpNoDelay = true
                    remote.tcpNoDelay = true
                    // Server-to-client copying runs on its own thread while this thread copies
                    // client-to-server.
                    daemon { pipe(remote.getInputStream(), client.getOutputStream(), client, remote) }
                    pipe(client.getInputStream(), remote.getOutputStream(), client, remote)
                } catch (e: Exception) {
                    LauncherLog.log("Relay: could not reach $host:$port (${e.javaClass.simpleName}: ${e.message})")
                    // The client is closed so it is not left open without a remote.
                    client.close()
                }
            }
        }
    }

    /** One direction of the tunnel. Closes both sockets when it ends, which stops the other. */
    private fun pipe(input: InputStream, output: OutputStream, a: Socket, b: Socket) {
        try {
            input.transferTo(output)
        } catch (_: Exception) {
            // Connection errors simply end the copy.
        } finally {
            // Closing both sockets makes the blocked read in the opposite pipe fail and end.
            a.close()
            b.close()
        }
    }

    companion object {
        /**
         * Start forwarding `[localHost]:[localPort]` to `[host]:[port]`.
         *
         * Returns null if the local port cannot be bound.
         */
        fun start(localHost: String, localPort: Int, host: String, port: Int): PortForwarder? {
            val listener = try {
                // Backlog of 50 pending connections; binding to localHost limits who can connect.
                ServerSocket(localPort, 50, InetAddress.getByName(localHost))
            } catch (e: Exception) {
                LauncherLog.log("Relay: local port $localPort is taken, not started (${e.message})")
                return null
            }
            LauncherLog.log("Relay: listening on $localHost:$localPort -> $host:$port")
            val forwarder = PortForwarder(listener, host, port)
            daemon { forwarder.acceptLoop() }
            return forwarder
        }

        private fun daemon(block: () -> Unit) {
            // Daemon threads do not keep the JVM alive after the launcher exits.
            Thread { block() }.apply { isDaemon = true }.start()
        }
    }
}
