// Stand-in for the IxsaZa account API (/api/launcher/v1), the launcher's and a world's own:
// accounts, sessions, characters, play tokens and Discord link codes, kept in memory.
package ixsaza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountApi(port: Int, seed: Properties, private val players: () -> Int) {
    class Character(val name: String, val rank: String, var gameMode: String, var lastLogin: String? = null, val totalLevel: Int = 32)
    class Account(
        val name: String, val email: String, val password: String, val rank: String, val discord: String,
        val characters: MutableList<Character> = mutableListOf(),
    )
    private class Token(val character: String, val expires: Instant)
    private class Refused(val status: Int, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private val random = SecureRandom()

    init {
        // accounts=a,b with a.password, a.email, a.rank, a.discord (blank: not linked), a.characters (name:total level).
        for (name in seed.getProperty("accounts", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val account = Account(name, seed.getProperty("$name.email", ""), seed.getProperty("$name.password", ""),
                seed.getProperty("$name.rank", ""), seed.getProperty("$name.discord", ""))
            seed.getProperty("$name.characters", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { account.characters += Character(it.substringBefore(':'), account.rank, "normal", null, it.substringAfter(':').toInt()) }
            accounts += account
        }
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/launcher/v1") { ex -> synchronized(this@AccountApi) { serve(ex) } }
            start()
        }
    }

    /** The character a game server logs in with [token], or null when this API never issued it or it expired. */
    @Synchronized
    fun characterFor(token: String): String? = tokens[token]?.takeIf { it.expires.isAfter(Instant.now()) }?.character

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/launcher/v1")
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrDefault(JsonObject(emptyMap()))
        try {
            ex.reply(200, route(ex.requestMethod + " " + path, body, ex).toString())
        } catch (e: Refused) {
            ex.reply(e.status, buildJsonObject { put("error", e.message) }.toString())
        }
    }

    private fun route(call: String, body: JsonObject, ex: HttpExchange): JsonElement = when (call) {
        "GET /status" -> buildJsonObject { put("online", true); put("players", players()) }
        "GET /news" -> JsonArray(emptyList())
        "POST /login" -> login(body)
        "POST /register" -> register(body)
        else -> {
            val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val account = sessions[session] ?: throw Refused(401, "Your session has ended. Log in again.")
            when (call) {
                "POST /logout" -> { sessions.remove(session); JsonObject(emptyMap()) }
                "GET /characters" -> list(account)
                "POST /characters" -> create(account, body)
                "POST /characters/delete" -> delete(account, body)
                "POST /play" -> play(account, body)
                "GET /discord" -> buildJsonObject { put("linked", account.discord.isNotBlank()); put("name", account.discord.ifBlank { null }) }
                "POST /discord/link-code" -> buildJsonObject { put("code", secret(6).uppercase()); put("expiresInMinutes", 10) }
                else -> throw Refused(404, "Unknown call: $call")
            }
        }
    }

    private fun login(body: JsonObject): JsonElement {
        val who = body.text("username")
        val account = accounts.firstOrNull {
            (it.name.equals(who, true) || (it.email.isNotBlank() && it.email.equals(who, true))) &&
                it.password == body.text("password")
        } ?: throw Refused(401, "Wrong name or password.")
        val session = secret(24)
        sessions[session] = account
        return buildJsonObject { put("session", session); put("username", account.name) }
    }

    private fun register(body: JsonObject): JsonElement {
        val name = body.text("username").trim()
        when {
            name.length !in 1..12 -> throw Refused(400, "The account name must be 1 to 12 characters.")
            accounts.any { it.name.equals(name, true) } -> throw Refused(400, "That account name is taken.")
            body.text("password").length < 8 -> throw Refused(400, "The password must be at least 8 characters.")
            body["acceptedRules"]?.jsonPrimitive?.booleanOrNull != true -> throw Refused(400, "Accept the rules to create an account.")
        }
        accounts += Account(name, body.text("email"), body.text("password"), "", "")
        return JsonObject(emptyMap())
    }

    private fun create(account: Account, body: JsonObject): JsonElement {
        val name = body.text("name").trim()
        when {
            name.length !in 1..12 -> throw Refused(400, "A character name must be 1 to 12 characters.")
            accounts.any { a -> a.characters.any { it.name.equals(name, true) } } -> throw Refused(400, "The name $name is taken.")
            account.characters.size >= 10 -> throw Refused(400, "You already have 10 characters.")
        }
        account.characters += Character(name, account.rank, body.text("gameMode"))
        return list(account)
    }

    private fun delete(account: Account, body: JsonObject): JsonElement {
        val character = find(account, body.text("name"))
        if (!character.name.equals(body.text("confirmName").trim(), true)) throw Refused(400, "The name you typed does not match.")
        account.characters -= character
        return list(account)
    }

    private fun play(account: Account, body: JsonObject): JsonElement {
        val character = find(account, body.text("name"))
        character.lastLogin = Instant.now().toString()
        val token = secret(24)
        tokens[token] = Token(character.name, Instant.now().plusSeconds(TOKEN_SECONDS))
        return buildJsonObject { put("username", character.name); put("token", token); put("expiresInSeconds", TOKEN_SECONDS) }
    }

    private fun find(account: Account, name: String) =
        account.characters.firstOrNull { it.name.equals(name, true) } ?: throw Refused(404, "No character $name on this account.")

    private fun list(account: Account) = JsonArray(account.characters.map { c ->
        buildJsonObject {
            put("name", c.name); put("rank", c.rank); put("gameMode", c.gameMode)
            put("totalLevel", c.totalLevel); put("lastLogin", c.lastLogin)
        }
    })

    private fun secret(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    private companion object {
        const val TOKEN_SECONDS = 300L
    }
}
