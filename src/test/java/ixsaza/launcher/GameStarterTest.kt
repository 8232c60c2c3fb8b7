/*
 * Starts GameStarter against a client folder built by fakeClient in a temporary directory, and
 * talks to the running client's relogin endpoint through the relogin helper, which uses the port
 * and key from the client's command line. The cases cover reading worlds.txt and the whitelist,
 * starting through the relay with world switching, and starting when the game port is already
 * taken. Each started client ends when a stop file appears in the client folder, and after that
 * its relogin endpoint must be gone.
 */
package ixsaza.launcher

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class GameStarterTest {
    @TempDir lateinit var dir: Path

    /**
     * A getter rather than a stored value, because dir is only set after the class is built.
     */
    private val client get() = dir.resolve("client")

    @Test
    fun `worlds and the whitelist come from the client folder`() {
        val starter = GameStarter(client, dir)
        assertEquals(emptyList(), starter.worldEntries())
        assertEquals(emptySet(), starter.worldWhitelist())
        fakeClient(client, "1;h1;World 1;plain,2;h2;World 2;whitelist;http://api/\n")
        // The spaces around " Owner " and the blank line are there to show that names are trimmed,
        // lower-cased and skipped when empty.
        Files.writeString(client.resolve("world-whitelist.txt"), " Owner \n\nbob\n")
        // The trailing slash on World 2's API URL is dropped in the parsed entry.
        assertEquals(listOf(WorldEntry(1, "h1", "World 1", false), WorldEntry(2, "h2", "World 2", true, "http://api")), starter.worldEntries())
        assertEquals(setOf("owner", "bob"), starter.worldWhitelist())
        Files.writeString(client.resolve("worlds.txt"), "")
        // With an empty worlds.txt and no world given, start has nothing to pick and throws
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { starter.start("Bob", "t", 1024, { "" }, tokenForWorld = { "" }) }
    }

    @Test
    fun `the client starts through the relay and the relogin endpoint, and both end with it`() {
        // The same port as GameStarter.GAME_PORT.
        val port = 43594
        // Loopback addresses that the stand-ins of stubs/ leave free.
        val world2 = ServerSocket(port, 50, InetAddress.getByName("127.0.0.5"))
        fakeClient(client, "1;127.0.0.4;World 1;plain,2;127.0.0.5;World 2;whitelist;http://world2.example/api")
        // The account name the launcher saved, not the character's, unlocks the whitelist world.
        Files.writeString(client.resolve("world-whitelist.txt"), "owner\n")
        // The whitelist holds only "owner", so World 2 is in the picker only because this saved
        // account name matches it.
        Files.writeString(dir.resolve("account-name"), "Owner")
        val process = GameStarter(client, dir).start("Bob", "first", 2048, { "fresh" }, "Bob - Normal",
            tokenForWorld = { w -> "world${w.id}" })
        val args = clientArgs(client)
        assertEquals(listOf("-Xmx2048m", "-Duser.home=${dir.resolve("runelite-home")}"), args.take(2))
        assertEquals(listOf("-Dixsaza.server=127.0.0.1:$port", "-Dixsaza.character=Bob", "-jar", "${client.resolve("client.jar")}"), args.takeLast(4))
        // The first token is never passed on the command line.
        assertTrue(args.none { it.contains("first") })

        // The first fetch gets firstToken. After the switch to picker index 1 (World 2, which has
        // an API URL), the next fetch gets tokenForWorld's "world2".
        assertEquals(200 to "first", relogin(args, "POST", "/token"))
        assertTrue(relogin(args, "GET", "/status").second.startsWith("info=Bob - Normal\n"))
        assertEquals(200, relogin(args, "POST", "/world", "1").first)
        assertTrue(relogin(args, "GET", "/status").second.contains("worlds=2\nworld=1\n"))
        assertEquals(200 to "world2", relogin(args, "POST", "/token"))
        // Connecting to the local relay must reach World 2's listener within five seconds.
        Socket("127.0.0.1", port).use { world2.soTimeout = 5000; world2.accept().close() }

        Files.createFile(client.resolve("stop"))
        assertTrue(process.waitFor(10, TimeUnit.SECONDS))
        // Gives the exit handler time to close the relogin endpoint and the relay.
        Thread.sleep(300)
        assertFailsWith<java.io.IOException> { relogin(args, "POST", "/token") }
        // Binding the game port again shows that the relay let go of it.
        ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).close()
        world2.close()
        // The client wrote nothing to its log.
        assertTrue(Files.readString(dir.resolve("logs/client.log")).isEmpty())
    }

    @Test
    fun `with the relay port taken the client goes straight to its world and cannot switch`() {
        // Holding the game port means no relay can start, so the client is sent straight to World
        // 1's host.
        ServerSocket(43594, 50, InetAddress.getByName("127.0.0.1")).use {
            fakeClient(client, "1;127.0.0.4;World 1;plain,2;127.0.0.5;World 2;plain;http://world2.example/api")
            val process = GameStarter(client, dir).start("Bob", "first", 2048, { "fresh" }, tokenForWorld = { w -> "world${w.id}" })
            val args = clientArgs(client)
            assertTrue(args.contains("-Dixsaza.server=127.0.0.4:43594"))
            assertEquals(200 to "first", relogin(args, "POST", "/token"))
            // Without the relay a world switch is refused with 400.
            assertEquals(400, relogin(args, "POST", "/world", "1").first)
            // World 1 has no API URL, so later tokens come from issueToken.
            assertEquals(200 to "fresh", relogin(args, "POST", "/token"))
            Files.createFile(client.resolve("stop"))
            assertTrue(process.waitFor(10, TimeUnit.SECONDS))
        }
    }
}
