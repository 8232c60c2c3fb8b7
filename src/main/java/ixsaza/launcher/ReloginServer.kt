package ixsaza.launcher

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The throwaway loopback endpoint that hands the IxsaZa client a login token on a reconnect,
 * so a reconnect never shows the in-game login screen.
 *
 * A token obtained before launch can be stashed here; this server hands it back to the client's
 * first `POST /token`, then issues fresh tokens for later fetches.
 *
 * It binds the loopback address on an OS-assigned port. It is keyed with a random per-session
 * secret the client sends back in `X-Relogin-Key`, so a request without that secret gets no token.
 */
class ReloginServer(
    /**
     * Turns a requested character name into a freshly-created character and hands back the launch
     * token that is already logged in as it. This backs the in-client character-creation popup. The
     * name is whatever the player typed, untrusted input. Null means the endpoint is not served at all.
     */
    private val createCharacter: ((String) -> CreatedCharacter)? = null,
    /** The token fetched before launch, handed to the client's first fetch and then forgotten. */
    private var firstToken: String? = null,
    /**
     * The client's status snapshot, re-served to the wrapper's status monitor via GET /status.
     * Defaults to empty for an embedder that only dispenses login tokens.
     */
    private val status: () -> String = { "" },
    /**
     * Switches the running session to the world at the given 0-based index in the client's world
     * picker. Returns whether the switch was started, or throws [WorldUnavailable] with a reason.
     * Served as POST /world.
     */
    private val selectWorld: ((Int) -> Boolean)? = null,
    /**
     * Fetches one fresh login token for the running session, or throws if it cannot.
     * Called on a client's token request once the first token has been handed out.
     */
    private val issueToken: () -> String
) : AutoCloseable {

    /**
     * The result of creating a character: the working username and the launch token already logged
     * in as it. The token is handed back to the client, which feeds it to the login screen.
     */
    class CreatedCharacter(val username: String, val token: String)

    /**
     * Creation was refused, with a reason safe to show the player, such as "that name is taken".
     * The handler relays it in the response body, which the client shows in the popup.
     */
    class CreateRefused(message: String) : Exception(message)

    /**
     * The minimum spacing between minted tokens, and separately between character creations;
     * requests closer together than this are refused.
     */
    private companion object {
        /**
         * 1.5 seconds. The token limiter and the creation limiter each keep their own timestamp,
         * so this spacing applies to each separately.
         */
        const val MIN_INTERVAL_NANOS = 1_500_000_000L
        const val MAX_NAME_BYTES = 200 // a display name is short; cap the body we read
    }

    /** The per-session secret the client sends in the `X-Relogin-Key` header with every fetch. */
    val key: String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private val keyBytes: ByteArray = key.toByteArray(Charsets.UTF_8)
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Each handler closes its exchange through use, even when it returns early.
            createContext("/token") { handleToken(it) }
            createContext("/status") { handleStatus(it) }
            // These contexts are registered only when their callback exists. Without one, the path
            // is unknown to the server and a request to it gets a 404.
            if (selectWorld != null) createContext("/world") { handleWorld(it, selectWorld) }
            if (createCharacter != null) createContext("/create") { handleCreate(it, createCharacter) }
            start()
        }

    /** The OS-assigned port, and, with [key], the whole connection the client needs. */
    val port: Int get() = server.address.port

    /**
     * Serves the client's status snapshot so the wrapper can poll it: GET only, and only with the
     * right key.
     */
    private fun handleStatus(ex: HttpExchange) = ex.use {
        val supplied = it.requestHeaders.getFirst("X-Relogin-Key")?.toByteArray() ?: ByteArray(0)
        when { it.requestMethod != "GET" -> it.reply(405, "")
            // The check is constant-time. A missing header becomes an empty array, which never
            // matches the 43-character key, so a keyless request gets 403.
            !MessageDigest.isEqual(supplied, keyBytes) -> it.reply(403, "")
            else -> it.reply(200, status()) }
    }

    /**
     * Switches worlds on the running session: same access control as [handleToken] (key plus method),
     * then replies 200 if the switch was started, 400 if it was refused or the body is not an index,
     * and 503 with the reason if the world is unavailable. A wrong key is 403 with no further information.
     */
    private fun handleWorld(ex: HttpExchange, select: (Int) -> Boolean) = ex.use {
        val supplied = it.requestHeaders.getFirst("X-Relogin-Key")?.toByteArray() ?: ByteArray(0)
        when {
            it.requestMethod != "POST" -> it.reply(405, "")
            !MessageDigest.isEqual(supplied, keyBytes) -> it.reply(403, "")
            else -> {
                // At most 16 bytes are read, which is enough for any Int in decimal plus
                // whitespace. A non-numeric body gives null.
                val world = String(it.requestBody.readNBytes(16), Charsets.UTF_8).trim().toIntOrNull()
                // only the message surfaces, in the 503 body
                val started = try { world != null && select(world) } catch (refused: WorldUnavailable) {
                    // The 503 reply is sent here, and returning from use skips the 200/400 branch
                    // below. The exchange is still closed.
                    it.reply(503, refused.message.orEmpty())
                    return@use
                }
                if (started) {
                    // the next token the client fetches must be minted, not the stale pre-session one
                    dropFirstToken()
                    it.reply(200, "")
                } else it.reply(400, "")
            }
        }
    }

    /** The time of the last minted token, for the [tooSoon] limiter. */
    private var lastIssued = 0L

    // Clearing lastIssued as well as the stashed token means the first minted token after a world
    // switch is never refused with 429.
    @Synchronized private fun dropFirstToken() { firstToken = null; lastIssued = 0L }

    // Reading and clearing happen under one lock, so two concurrent fetches cannot both receive
    // the first token.
    @Synchronized private fun takeFirst(): String? = firstToken.also { firstToken = null }

    /**
     * The requested world cannot be used; the refusal's message is relayed in the response body,
     * so the wrapper can show the user what is actually wrong instead of a generic failure.
     */
    class WorldUnavailable(message: String) : Exception(message)

    private fun handleToken(ex: HttpExchange) = ex.use { exchange ->
        val supplied = exchange.requestHeaders.getFirst("X-Relogin-Key")?.toByteArray() ?: ByteArray(0)
        when {
            exchange.requestMethod != "POST" -> exchange.reply(405, "")
            !MessageDigest.isEqual(supplied, keyBytes) -> exchange.reply(403, "")
            else -> try {
                // The stashed token is checked before the limiter. That way the first fetch is
                // never refused as too soon, and it does not start the interval for later minted
                // tokens.
                val first = takeFirst()
                if (first != null) {
                    LauncherLog.log("Relogin: client fetched its first login token")
                    exchange.reply(200, first)
                } else if (tooSoon()) {
                    LauncherLog.log("Relogin: token request refused (too soon)")
                    exchange.reply(429, "")
                } else {
                    // The token is minted before anything is sent. If issueToken throws, no
                    // response has started yet, so the catch can still send 502.
                    exchange.reply(200, issueToken())
                    LauncherLog.log("Relogin: client fetched a fresh login token")
                }
            } catch (e: Exception) {
                // Only the exception type is logged, never its text.
                LauncherLog.log("Relogin: could not get a token from the account API (${e.javaClass.simpleName})")
                exchange.reply(502, "")
            }
        }
    }

    /**
     * Creates the requested character and launches as it. The body is the display name the player
     * typed; the response body carries `username` then `token` UTF-8, one line each. The key check
     * and the rate limit run before the name is read, so a wrong key creates no characters.
     */
    private fun handleCreate(ex: HttpExchange, create: (String) -> CreatedCharacter) = ex.use { exchange ->
        val supplied = exchange.requestHeaders.getFirst("X-Relogin-Key")?.toByteArray() ?: ByteArray(0)
        when {
            exchange.requestMethod != "POST" -> exchange.reply(405, "")
            !MessageDigest.isEqual(supplied, keyBytes) -> exchange.reply(403, "")
            // The creation time is recorded before the name is read. Refused or failed creations
            // therefore also start the 1.5 second wait.
            tooSoonToCreate() -> exchange.reply(429, "Wait a second and try again.")
            else -> {
                // At most MAX_NAME_BYTES bytes are read. A multi-byte character cut at that limit
                // decodes as a replacement character rather than failing.
                val requested = String(exchange.requestBody.readNBytes(MAX_NAME_BYTES), Charsets.UTF_8).trim()
                try {
                    val made = create(requested)
                    exchange.reply(200, made.username + "\n" + made.token)
                } catch (refused: CreateRefused) {
                    // the plain-English reason, safe for the client's popup to show
                    exchange.reply(400, refused.message ?: "That name cannot be used.")
                } catch (_: Exception) {
                    // Only a generic message reaches the client. The exception's own text is never
                    // sent.
                    exchange.reply(502, "Could not reach the IxsaZa servers.")
                }
            }
        }
    }

    /** The time of the last character creation, for the [tooSoonToCreate] limiter. */
    private var lastCreate = 0L

    @Synchronized private fun tooSoonToCreate(): Boolean {
        val now = System.nanoTime()
        // Zero means nothing has happened yet, so the first call always passes. Subtracting the
        // two nanoTime values keeps the comparison correct even if the counter wraps.
        if (lastCreate != 0L && now - lastCreate < MIN_INTERVAL_NANOS) return true
        lastCreate = now
        return false
    }

    @Synchronized private fun tooSoon(): Boolean {
        val now = System.nanoTime()
        if (lastIssued != 0L && now - lastIssued < MIN_INTERVAL_NANOS) return true
        lastIssued = now
        return false
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "text/plain")
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
        // unknown length. So empty replies send headers only and skip writing the body.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    }

    // A delay of 0 stops the server at once without waiting for exchanges that are still running.
    override fun close() = server.stop(0)
}
