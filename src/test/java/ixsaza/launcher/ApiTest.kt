/*
 * Runs Api and WorldApis against small local HTTP servers that log every request into calls and
 * answer from a path table, then checks both what was sent and what came back. The account helper
 * strips a leading /v1 before it logs or looks up a path, so answers are keyed by bare paths such
 * as /login. Checks read calls by position, so the order of the API calls inside a test is part of
 * what each test checks.
 */
package ixsaza.launcher

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class ApiTest {
    /** Every call the server saw: method, path, Authorization header and body. */
    private val calls = CopyOnWriteArrayList<List<String?>>()

    /**
     * answers becomes a map on every request, so if a path is given twice the last pair wins; a
     * path with no entry gets a 404 with an error body.
     */
    private fun account(vararg answers: Pair<String, Pair<Int, String>>) = httpServer("/" to { ex ->
        val path = ex.requestURI.path.removePrefix("/v1")
        // The entry is logged before the answer goes out, so a call that ends in an error still
        // appears in calls.
        calls += listOf(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization"), ex.body())
        val (status, body) = answers.toMap()[path] ?: (404 to """{"error":"No such character."}""")
        ex.send(status, body)
    })

    @Test
    fun `login keeps the session, sends it on later calls, and logout ends it`() {
        // The /login answer carries an extra key, so this test also checks that unknown response
        // fields are accepted.
        val server = account(
            "/login" to (200 to """{"session":"s1","username":"Bob","extra":1}"""),
            "/characters" to (200 to """[{"name":"Bob","rank":"owner","gameMode":"ironman","totalLevel":40,"lastLogin":null}]"""),
            "/discord/link-code" to (200 to """{"code":"AB12","expiresInMinutes":10}"""),
            "/logout" to (200 to "{}"))
        val api = Api(server.url + "/v1")
        assertEquals("Bob", api.login("bob@example.test", "pw", true).username)
        assertEquals(listOf(CharacterInfo("Bob", "owner", "ironman", 40, null)), api.characters())
        assertEquals(LinkCodeResponse("AB12", 10), api.linkCode())
        // After logout the session is null, so the news call that follows goes out without an
        // Authorization header.
        api.logout()
        assertNull(api.session)
        api.news()
        server.stop(0)

        // Parsing and printing the body again makes the check about field names, values and order
        // rather than spacing.
        val login = Json.parseToJsonElement(calls[0][3]!!).jsonObject
        assertEquals("""{"username":"bob@example.test","password":"pw","remember":true}""", login.toString())
        // Five calls in order: login with no header, then characters, link-code and logout with
        // the session from the login answer, then news with none again.
        assertEquals(listOf(null, "Bearer s1", "Bearer s1", "Bearer s1", null), calls.map { it[2] })
        assertEquals("/logout", calls[3][1])
    }

    @Test
    fun `register sends the accepted rules, and errors carry the server's message and status`() {
        val server = account(
            "/register" to (400 to """{"error":"That account name is taken."}"""),
            "/status" to (503 to "down for maintenance"))
        val api = Api(server.url + "/v1")
        // A 400 with an error body becomes an ApiException whose message is that error text.
        val taken = assertFailsWith<ApiException> { api.register("bob", null, "password1", true) }
        assertEquals("That account name is taken." to 400, taken.message to taken.status)
        // The null email is written out as null, not left out of the body.
        assertEquals("""{"username":"bob","email":null,"password":"password1","acceptedRules":true}""", calls[0][3])
        val down = assertFailsWith<ApiException> { api.status() }
        // A body that is not JSON falls back to "Error" followed by the status code.
        assertEquals("Error 503" to 503, down.message to down.status)
        server.stop(0)
        // With the server stopped, status fails with status 0, while news gives an empty list
        // instead of throwing.
        val offline = assertFailsWith<ApiException> { api.status() }
        assertEquals(0, offline.status)
        assertEquals(emptyList(), api.news())
    }

    @Test
    fun `loginAll keeps only the worlds that took the login`() {
        val open = account("/login" to (200 to """{"session":"w2","username":"Bob"}"""))
        val closed = account("/login" to (401 to """{"error":"Wrong name or password."}"""))
        val w2 = WorldEntry(2, "h2", "World 2", false, open.url + "/v1")
        val w3 = WorldEntry(3, "h3", "World 3", false, closed.url + "/v1")
        val apis = WorldApis()
        // World 1 has no API URL and World 3 answers 401, so the map holds only World 2's session,
        // keyed by its id.
        assertEquals(mapOf(2 to "w2"), apis.loginAll(listOf(WorldEntry(1, "h1", "World 1", false), w2, w3), "bob", "pw", true))
        // With remember set to false the returned map is empty, even though World 2 accepts the
        // login.
        assertEquals(emptyMap(), WorldApis().loginAll(listOf(w2), "bob", "pw", false))
        val noSession = assertFailsWith<ApiException> { apis.token(w3, "Bob") }
        // World 3's login failed, so asking it for a token fails with 401 and a message that names
        // the world.
        assertEquals("Log in again to use World 3." to 401, noSession.message to noSession.status)
        open.stop(0); closed.stop(0)
    }

    @Test
    fun `token creates the character on a 404 only`() {
        // Becomes true on the first request to /characters, so /play answers 404 until the
        // character exists and 200 after that.
        var known = false
        // Unlike the account helper, this server logs paths with no prefix stripped and no
        // Authorization header.
        val world = httpServer("/" to { ex ->
            val path = ex.requestURI.path
            calls += listOf(ex.requestMethod, path, null, ex.body())
            when {
                path == "/login" -> ex.send(200, """{"session":"s","username":"Bob"}""")
                path == "/characters" -> { known = true; ex.send(200, "[]") }
                path == "/play" && known -> ex.send(200, """{"username":"Bob","token":"t9","expiresInSeconds":60}""")
                path == "/play" -> ex.send(404, """{"error":"unknown"}""")
            }
        })
        val entry = WorldEntry(2, "h", "World 2", false, world.url)
        val apis = WorldApis().apply { loginAll(listOf(entry), "bob", "pw", false) }
        // token gets a 404 from /play, creates Bob, asks /play again and returns t9 from the
        // second answer.
        assertEquals("t9", apis.token(entry, "Bob"))
        // The creation request names the character and uses the pending game mode and the
        // adventurer xp mode.
        assertEquals("""{"name":"Bob","gameMode":"pending","xpMode":"adventurer"}""", calls.single { it[1] == "/characters" }[3])
        world.stop(0)

        val failing = account("/login" to (200 to """{"session":"s","username":"Bob"}"""), "/play" to (500 to "{}"))
        val other = WorldEntry(3, "h", "World 3", false, failing.url + "/v1")
        val refused = assertFailsWith<ApiException> { WorldApis().apply { loginAll(listOf(other), "bob", "pw", false) }.token(other, "Bob") }
        assertEquals(500, refused.status)
        // A 500 from /play does not lead to a create call: the only /characters call in calls is
        // the one from the first part.
        assertEquals(1, calls.count { it[1] == "/characters" })
        failing.stop(0)
    }
}
