package ixsaza.launcher

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Checks whether a chosen world's game server is reachable and explains, in friendly wording,
 * why when it isn't. The probe connects to the world's host and port with a short timeout.
 * A plain world without an admin API gets a generic connection message; any other world gets
 * a message pointing at the host pc or Tailscale.
 */
object WorldProbe {
    /** True when the world's game server answered the probe; false when it did not. */
    fun reachable(world: WorldEntry, port: Int, timeoutMs: Int = 3000): Boolean =
        problem(world, port, timeoutMs) == null

    /**
     * Probe [world] on [port]. Returns a friendly explanation string when unreachable, or null
     * when the server accepted a plain TCP connection.
     */
    fun problem(world: WorldEntry, port: Int, timeoutMs: Int = 3000): String? {
        val ok = try {
            // Only a TCP connect is attempted; a server that accepts the connection counts as
            // reachable even if the game itself is not answering.
            Socket().use { it.connect(InetSocketAddress(world.host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
        if (ok) return null
        // Only a plain world with no admin API gets the internet-connection hint; a whitelist
        // world or one with an API is taken to be on the host pc and gets the Tailscale hint.
        return if (world.api == null && !world.whitelist)
            "${world.name} cannot be reached right now. Check your internet connection " +
                "or pick another world."
        else
            "${world.name} cannot be reached. The host pc may be off, " +
                "or Tailscale is not running on this pc. Start Tailscale, or pick World 1."
    }
}
