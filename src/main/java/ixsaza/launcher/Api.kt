/*
 * Wraps a JSON HTTP API: every public call builds a request with request(), runs it through
 * send(), and, where it returns data, decodes the body with the shared lenient Json instance.
 * login stores the returned session token. request() then attaches it as a bearer header to later
 * requests until logout clears it. Error statuses and transport failures both surface as
 * ApiException.
 */
package ixsaza.launcher

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Thin client for the IxsaZa HTTP API. */
class Api(private val baseUrl: String) {
    /**
     * One client is reused for all calls. The 8-second limit covers only connecting, while
     * request() sets a separate 15-second limit per request.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build()
    /**
     * ignoreUnknownKeys lets replies carry fields the data classes lack without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * request() reads this when building each request, so a change affects only requests built
     * afterwards.
     */
    var session: String? = null

    fun status(): StatusResponse = get("/status")
    /**
     * Any failure, whether network, error status or bad JSON, yields an empty list instead of an
     * exception.
     */
    fun news(): List<NewsItem> = runCatching { get<List<NewsItem>>("/news") }.getOrDefault(emptyList())

    fun login(username: String, password: String, remember: Boolean): LoginResponse =
        post<LoginResponse>("/login", json.encodeToString(LoginRequest(username, password, remember))).also { session = it.session }

    fun register(username: String, email: String?, password: String, acceptedRules: Boolean) {
        // The reply body is ignored; only a non-2xx status or a transport failure throws.
        send(request("/register").POST(body(json.encodeToString(RegisterRequest(username, email, password, acceptedRules)))).build())
    }

    /** Best-effort logout: failures are ignored and the local session is always cleared. */
    fun logout() {
        runCatching { send(request("/logout").POST(body("{}")).build()) }
        session = null
    }

    fun characters(): List<CharacterInfo> = get("/characters")

    fun discordStatus(): DiscordStatus = get("/discord")

    /** Requests a fresh Discord link code. */
    fun linkCode(): LinkCodeResponse = post("/discord/link-code", "{}")

    fun unlinkDiscord() {
        send(request("/discord/unlink").POST(body("{}")).build())
    }

    /** Deletes the character [name], confirmed by [confirmName]. Returns the character list. */
    fun deleteCharacter(name: String, confirmName: String): List<CharacterInfo> =
        post("/characters/delete", json.encodeToString(DeleteCharacterRequest(name, confirmName)))

    fun createCharacter(name: String, gameMode: String, xpMode: String): List<CharacterInfo> =
        post("/characters", json.encodeToString(CreateCharacterRequest(name, gameMode, xpMode)))

    fun play(name: String): PlayResponse =
        post<PlayResponse>("/play", json.encodeToString(PlayRequest(name)))

    // --- plumbing ---

    private inline fun <reified T> get(path: String): T =
        json.decodeFromString<T>(send(request(path).GET().build()))

    private inline fun <reified T> post(path: String, payload: String): T =
        json.decodeFromString<T>(send(request(path).POST(body(payload)).build()))

    private fun body(s: String) = HttpRequest.BodyPublishers.ofString(s)

    private fun request(path: String) = HttpRequest.newBuilder(URI.create(baseUrl + path))
        .timeout(Duration.ofSeconds(15))
        .header("Content-Type", "application/json").apply {
            // The header is added only while a session is held, so calls before login go out
            // without it.
            session?.let { header("Authorization", "Bearer $it") }
        }

    private fun send(req: HttpRequest): String {
        val resp = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Status 0 marks a transport failure, kept apart from real HTTP codes; the caught
            // exception is not passed on.
            throw ApiException("Could not reach the IxsaZa servers. Check your internet connection.", 0)
        }
        if (resp.statusCode() !in 200..299) {
            // Reads the server's error field; if the body has another shape, a 503 with an HTML
            // page gives "Error 503".
            val msg = runCatching { json.decodeFromString<ApiError>(resp.body()).error }.getOrNull()
                ?: "Error ${resp.statusCode()}"
            throw ApiException(msg, resp.statusCode())
        }
        return resp.body()
    }
}
