/*
 * Drives a ReloginServer over HTTP through the shared relogin helper, which reads the port and key
 * from client-style -D arguments. The call extension builds those arguments from the server's own
 * port and key, and a test can override the key. Each check compares a status and body pair for
 * the token, status, world and create routes, including the 429 answers for calls that come too
 * soon.
 */
package ixsaza.launcher

import kotlin.test.Test
import kotlin.test.assertEquals

class ReloginServerTest {
    private fun ReloginServer.call(method: String, path: String, body: String = "", key: String = this.key) =
        relogin(listOf("-Dixsaza.relogin.port=$port", "-Dixsaza.relogin.key=$key"), method, path, body)

    @Test
    fun `tokens need the key, the first is the stashed one, and fresh ones are spaced`() {
        var minted = 0
        ReloginServer(firstToken = "first", status = { "info=x\n" }, issueToken = { "fresh${++minted}" }).use { s ->
            assertEquals(403 to "", s.call("POST", "/token", key = "wrong"))
            assertEquals(405 to "", s.call("GET", "/token"))
            // The first call returns the stashed firstToken, and only the second mints fresh1.
            assertEquals(200 to "first", s.call("POST", "/token"))
            assertEquals(200 to "fresh1", s.call("POST", "/token"))
            // An immediate third call is refused with 429, and minted stays at 1.
            assertEquals(429 to "", s.call("POST", "/token"))
            assertEquals(200 to "info=x\n", s.call("GET", "/status"))
            // Without a selectWorld handler, the world route answers 404.
            assertEquals(404, s.call("POST", "/world", "1").first)
        }
        // A failing issueToken turns into 502 with an empty body.
        ReloginServer(issueToken = { error("account API down") }).use { s ->
            assertEquals(502 to "", s.call("POST", "/token"))
        }
    }

    @Test
    fun `a world switch answers with the reason it failed, and mints the next token at once`() {
        var minted = 0
        ReloginServer(
            firstToken = "first",
            selectWorld = { i -> if (i == 2) throw ReloginServer.WorldUnavailable("World 3 is down") else i == 1 },
            issueToken = { "fresh${++minted}" },
        ).use { s ->
            assertEquals(200 to "first", s.call("POST", "/token"))
            assertEquals(200 to "fresh1", s.call("POST", "/token"))
            // A thrown WorldUnavailable becomes 503 with its message as the body.
            assertEquals(503 to "World 3 is down", s.call("POST", "/world", "2"))
            // Id 0 and a non-number both get 400.
            assertEquals(400, s.call("POST", "/world", "0").first)
            assertEquals(400, s.call("POST", "/world", "one").first)
            assertEquals(200, s.call("POST", "/world", "1").first)
            // Right after a successful switch, a token is minted even though fresh1 came moments
            // before.
            assertEquals(200 to "fresh2", s.call("POST", "/token"))
        }
    }

    @Test
    fun `create relays a refusal, hands back the new character, and is spaced`() {
        val create = { name: String ->
            if (name == "Taken") throw ReloginServer.CreateRefused("The name Taken is taken.")
            ReloginServer.CreatedCharacter(name, "t-$name")
        }
        ReloginServer(createCharacter = create, issueToken = { "" }).use { s ->
            assertEquals(400 to "The name Taken is taken.", s.call("POST", "/create", " Taken "))
            // Waits 1.6 seconds so the spacing from the previous call cannot block the next
            // create.
            Thread.sleep(1600)
            // The body holds the new name and its token on two lines.
            assertEquals(200 to "Newbie\nt-Newbie", s.call("POST", "/create", "Newbie"))
            // A second create straight away is refused with 429.
            assertEquals(429, s.call("POST", "/create", "Other").first)
        }
    }
}
