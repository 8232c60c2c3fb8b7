/*
 * Runs the whole LauncherApp on the JavaFX thread, with user.home pointed at a temporary folder,
 * against one local HTTP server that serves the update manifest, the worlds file and the account
 * API. Tests drive the UI by finding visible nodes by type, style class or text, firing buttons
 * and waiting with await. They then check the requests logged in calls and the files left in the
 * data folder. The server's answers depend on the mutable session, minVersion and characters
 * fields, which a test sets before start.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Labeled
import javafx.scene.control.MenuButton
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.stage.Stage
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/** The whole launcher, started as the program starts it, against an account API and update server in the test. */
class LauncherAppTest {
    @TempDir lateinit var home: Path
    /**
     * Read when the class is built, then put back in close so later tests see the real home.
     */
    private val oldHome = System.getProperty("user.home")
    /**
     * The launcher's data folder, as found under the temporary home.
     */
    private val data get() = home.resolve("AppData/Local/IxsaZa")
    private lateinit var stage: Stage

    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Only requests carrying "Bearer" and this value count as signed in. A good login sets it to
     * s2 and logout sets it to ended, so the old session stops working.
     */
    @Volatile private var session = "s1"
    @Volatile private var minVersion = ""
    private val characters = CopyOnWriteArrayList(listOf(CharacterInfo("Bob", "", "normal", 30, "2026-01-01")))
    private val worlds = "1;127.0.0.2;World 1;plain"

    private val server = httpServer("/" to { ex ->
        val path = ex.requestURI.path
        val body = ex.body()
        // trim drops the trailing space when there is no body, giving entries such as "GET
        // /api/characters".
        calls += "${ex.requestMethod} $path $body".trim()
        // Parses the body again on each use and throws if the key is missing.
        val field = { key: String -> Json.parseToJsonElement(body).jsonObject[key]!!.jsonPrimitive.content }
        val list = { Json.encodeToString(kotlinx.serialization.builtins.ListSerializer(CharacterInfo.serializer()), characters) }
        val signedIn = ex.requestHeaders.getFirst("Authorization") == "Bearer $session"
        when {
            // The manifest lists worlds.txt with its sha256, its length and a URL on the same
            // server. minVersion is what makes the launcher count as too old.
            path == "/manifest.json" -> ex.send(200, Json.encodeToString(Manifest.serializer(), Manifest("3", minLauncherVersion = minVersion,
                launcherUrl = "https://site.example/launcher.zip", files = listOf(ManifestFile("worlds.txt", CacheSeed.sha256(worlds.toByteArray()),
                    worlds.length.toLong(), "http://127.0.0.1:${ex.localAddress.port}/files/worlds.txt")))))
            path == "/files/worlds.txt" -> ex.send(200, worlds)
            // Only the password right-pass logs in.
            path == "/api/login" && field("password") == "right-pass" -> { session = "s2"; ex.send(200, """{"session":"s2","username":"Bob"}""") }
            path == "/api/login" -> ex.send(401, """{"error":"Wrong name or password."}""")
            path == "/api/register" -> ex.send(200, "{}")
            // The order matters: login and register are answered before the signed-in check, and
            // anything outside /api/ gets a 404 before the check.
            !path.startsWith("/api/") -> ex.send(404, "")
            !signedIn -> ex.send(401, """{"error":"Log in again."}""")
            path == "/api/status" -> ex.send(200, """{"online":true,"players":2}""")
            path == "/api/logout" -> { session = "ended"; ex.send(200, "{}") }
            // A new character starts at total level 3 with no last login, and the answer is the
            // whole list.
            path == "/api/characters" && ex.requestMethod == "POST" -> { characters += CharacterInfo(field("name"), "", field("gameMode"), 3, null); ex.send(200, list()) }
            path == "/api/characters" -> ex.send(200, list())
            // Deletion matches the character by confirmName.
            path == "/api/characters/delete" -> { characters.removeIf { it.name == field("confirmName") }; ex.send(200, list()) }
            // Each token is "tok-" followed by the requested name, so a check can tell which
            // character was started.
            path == "/api/play" -> ex.send(200, """{"username":"${field("name")}","token":"tok-${field("name")}","expiresInSeconds":60}""")
            else -> ex.send(404, """{"error":"unknown"}""")
        }
    })

    @BeforeTest
    fun settings() {
        // Set before the launcher starts, so it reads and writes only inside the temporary home.
        System.setProperty("user.home", home.toString())
        Files.createDirectories(data)
        Files.writeString(data.resolve("launcher.properties"), "api.url=${server.url}/api\nmanifest.url=${server.url}/manifest.json\n" +
            "website.url=${server.url}/site/\n")
        // The client folder starts out with the same worlds text the manifest serves.
        fakeClient(data.resolve("client"), worlds)
    }

    @AfterTest
    fun close() {
        Fx.run { stage.close() }
        server.stop(0)
        System.setProperty("user.home", oldHome)
    }

    private fun start() = Fx.run { stage = Stage(); LauncherApp().start(stage) }

    private fun nodes(): List<Node> = Fx.run { stage.scene.root.descendants() }

    /**
     * Only visible nodes count, and the first one that matches wins.
     */
    private inline fun <reified T : Node> node(crossinline match: (T) -> Boolean = { true }): T =
        nodes().filterIsInstance<T>().first { it.isVisible && match(it) }

    private fun labeled(text: String): Labeled = Fx.run { labeled(stage.scene.root, text) }

    private fun fire(text: String) = Fx.run { (labeled(text) as javafx.scene.control.ButtonBase).fire() }

    /**
     * A condition that throws, for example because no label has the text yet, counts as not met.
     */
    private fun await(what: String, condition: () -> Boolean) = Fx.await(what) { runCatching(condition).getOrDefault(false) }

    /**
     * The side panel exists only in the lobby.
     */
    private fun awaitLobby() = await("the lobby") { nodes().any { it.styleClass.contains("side-panel") } }

    private fun awaitLogin() = await("the login") { nodes().any { it is Labeled && it.text == "Welcome back" } }

    @Test
    fun `a saved session goes straight to the lobby after the update, and log out ends it`() {
        // s1 matches the server's session, so the saved login is accepted.
        SessionStore.save(data.resolve("session"), "s1")
        start()
        awaitLobby()
        assertEquals(worlds, Files.readString(data.resolve("client/worlds.txt")))
        assertEquals("IxsaZa", Fx.run { stage.title })
        // The text comes from the /api/status answer with 2 players.
        await("the server state") { labeled("Server: online  -  2 players").isVisible }
        assertEquals("Bob", Fx.run { node<MenuButton> { it.styleClass.contains("account") }.text })

        Fx.run { node<MenuButton> { it.styleClass.contains("account") }.items.first { it.text == "Log out" }.fire() }
        awaitLogin()
        await("the session file to go") { !Files.exists(data.resolve("session")) }
        assertTrue(calls.contains("POST /api/logout {}"))
    }

    @Test
    fun `a revoked session shows the login with the offline note, and a login reaches the lobby`() {
        // The second manifest.url points at port 1, where nothing listens, so the update check
        // fails and the launcher falls back to its local files.
        Files.writeString(data.resolve("launcher.properties"), "manifest.url=http://127.0.0.1:1/manifest.json\n", java.nio.file.StandardOpenOption.APPEND)
        // revoked is not the server's session, so the lobby calls get 401 and the login screen
        // shows.
        SessionStore.save(data.resolve("session"), "revoked")
        start()
        awaitLogin()
        val note = labeled("Could not check for updates; using the files on this pc.")
        assertTrue(note.styleClass.contains("warn"))

        Fx.run { node<TextField> { it !is PasswordField }.text = "bob@example.test"; node<PasswordField>().text = "wrong" }
        fire("Log in")
        // Waits until the button is enabled again after the refusal, so the second login can be
        // fired.
        await("the refusal") { labeled("Wrong name or password.").styleClass.contains("error") && !labeled("Log in").isDisabled }
        // The ticked box sends remember as true, which the body checked at 518 shows.
        Fx.run { node<PasswordField>().text = "right-pass"; node<CheckBox>().isSelected = true }
        fire("Log in")
        awaitLobby()
        assertTrue(calls.contains("""POST /api/login {"username":"bob@example.test","password":"right-pass","remember":true}"""))
        assertEquals("s2", SessionStore.load(data.resolve("session")))
        // The account name from the login answer is saved for the whitelist check in GameStarter.
        assertEquals("Bob", Files.readString(data.resolve("account-name")))
    }

    @Test
    fun `a new account needs the rules and matching passwords, then is logged in`() {
        session = "none"
        start()
        awaitLogin()
        Fx.run { node<Hyperlink> { it.text == "Create an account" }.fire() }
        // The disabled Create account button marks the register screen while the form is still
        // empty.
        await("the register screen") { labeled("Create account").isDisabled }
        Fx.run {
            val fields = nodes().filterIsInstance<TextField>()
            // The four text fields in order are name, email, password and repeat; the empty email
            // is sent as null.
            listOf("bob", "", "right-pass", "other-pass").forEachIndexed { i, text -> fields[i].text = text }
            node<CheckBox>().isSelected = true
        }
        fire("Create account")
        // No await is needed: the mismatch is reported as soon as the button fires.
        assertTrue(labeled("The passwords are not the same.").styleClass.contains("error"))
        Fx.run { nodes().filterIsInstance<PasswordField>()[1].text = "right-pass" }
        fire("Create account")
        awaitLobby()
        await("the welcome") { labeled("Account created. Now make your first character.").isVisible }
        assertTrue(calls.contains("""POST /api/register {"username":"bob","email":null,"password":"right-pass","acceptedRules":true}"""))
    }

    @Test
    fun `Play keeps the character in game while the client runs, and create mode makes a character`() {
        SessionStore.save(data.resolve("session"), "s1")
        start()
        awaitLobby()
        val client = data.resolve("client")
        // A quick second click, before the first start has its game, starts nothing more.
        Fx.run { (labeled("Play") as javafx.scene.control.ButtonBase).run { fire(); fire() }; assertTrue(labeled("Bob is already in game.").isVisible) }
        val args = clientArgs(client)
        // No memory.mb is set in these settings, and the client starts with 4096 MB.
        assertTrue(args.containsAll(listOf("-Xmx4096m", "-Dixsaza.character=Bob", "-Dixsaza.server=127.0.0.1:43594")))
        // The client's first token comes from /api/play for Bob.
        assertEquals(200 to "tok-Bob", relogin(args, "POST", "/token"))
        await("In game") { labeled("In game").isDisabled }
        stopClient(client)
        await("the lobby again") { !labeled("Play").isDisabled }
        // Only one play request went out, although Play was fired twice.
        assertEquals(1, calls.count { it.startsWith("POST /api/play") })

        fire("Create character")
        val create = clientArgs(client)
        // Create mode starts the client without a character argument.
        assertTrue(create.none { it.startsWith("-Dixsaza.character") })
        // /create returns the new name and its token on two lines, after the launcher has created
        // the character with the pending mode.
        assertEquals(200 to "Newbie\ntok-Newbie", relogin(create, "POST", "/create", "Newbie"))
        assertTrue(calls.contains("""POST /api/characters {"name":"Newbie","gameMode":"pending","xpMode":"adventurer"}"""))
        // The lobby's character list picks up the new character.
        await("the new character") { node<ComboBox<CharacterInfo>>().items.any { it.name == "Newbie" } }
        stopClient(client)
    }

    @Test
    fun `a character deleted in Manage characters stays gone while another plays`() {
        // Old has to be added before start, since the lobby reads the list when it opens.
        characters += CharacterInfo("Old", "", "normal", 1, null)
        SessionStore.save(data.resolve("session"), "s1")
        start()
        awaitLobby()
        fire("Manage characters")
        await("the cards") { nodes().any { it is javafx.scene.control.Button && it.tooltip?.text == "Delete Old" } }
        Fx.run { nodes().filterIsInstance<javafx.scene.control.Button>().first { it.tooltip?.text == "Delete Old" }.fire() }
        fire("Continue")
        // The delete only goes ahead after the name is typed again.
        Fx.run { node<TextField>().text = "Old" }
        fire("Delete character")
        await("the delete") { labeled("Old was deleted.").isVisible }
        // One character is left out of a limit of 10.
        assertTrue(labeled("1 / 10").isVisible)
        fire("Play")
        await("the game") { labeled("Have fun, Bob!").isVisible }
        // After Play, the list still shows only Bob, so the deleted character does not come back.
        assertEquals(listOf("Bob"), Fx.run { node<ComboBox<CharacterInfo>>().items.map { it.name } })
        stopClient(data.resolve("client"))
    }

    @Test
    fun `below the minimum version Play opens the download instead of the game`() {
        // The served minimum is above this launcher's version, so Play must refuse.
        minVersion = "99"
        SessionStore.save(data.resolve("session"), "s1")
        start()
        awaitLobby()
        fire("Play")
        assertTrue(labeled("This launcher is too old. Press Login to download the new one.").isVisible)
        // Gives any start that was wrongly begun time to write the client's args file.
        Thread.sleep(500)
        assertFalse(Files.exists(data.resolve("client/args")))
        assertTrue(calls.none { it.startsWith("POST /api/play") })
    }
}
