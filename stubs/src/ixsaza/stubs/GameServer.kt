// Stand-in for one world's game server: reads `LOGIN <token>`, answers `OK <character>` when the
// world's account API issued that token and it has not expired, else `DENIED`, and keeps an
// accepted connection open until the client closes it.
package ixsaza.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

class GameServer(host: String, port: Int, private val api: AccountApi, private val open: AtomicInteger) {
    init {
        val listener = ServerSocket(port, 50, InetAddress.getByName(host))
        Thread {
            while (true) {
                val socket = listener.accept()
                Thread {
                    socket.use { s ->
                        val input = s.getInputStream().bufferedReader()
                        val out = s.getOutputStream().writer()
                        val character = input.readLine()?.removePrefix("LOGIN ")?.trim()?.let(api::characterFor)
                        if (character == null) {
                            out.write("DENIED\n"); out.flush()
                            return@use
                        }
                        out.write("OK $character\n"); out.flush()
                        open.incrementAndGet()
                        try { while (input.read() >= 0) Unit } catch (_: Exception) { } finally { open.decrementAndGet() }
                    }
                }.start()
            }
        }.start()
    }
}
