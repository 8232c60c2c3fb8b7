/*
 * Checks world handling from the outside: a spec string parsed into `WorldEntry` values, whitelist
 * filtering by account names, which world an account ends up on, the per-account store of the
 * chosen world, and a TCP probe of a world's host. Each test builds its own inputs. Only the store
 * test touches disk, in a JUnit temp folder, and only the probe test opens sockets.
 */
package ixsaza.launcher

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WorldsTest {
    /**
     * Shared fixtures. Only `w2` has the fourth argument set to true and an API URL, which makes
     * it the world that the visibility tests hide or show.
     */
    private val w1 = WorldEntry(1, "h1", "World 1", false)
    private val w2 = WorldEntry(2, "h2", "World 2", true, "http://api")
    private val w3 = WorldEntry(3, "h3", "World 3", false)

    @Test
    fun `a world spec parses its fields and skips blank entries`() {
        assertEquals(listOf(w1, w2, WorldEntry(3, "h3", "World 3", false)),
            Worlds.parse(" 1;h1;World 1;plain;- , ,2;h2;World 2;WHITELIST;http://api/,3;h3;World 3"))
        // A non-numeric id fails in number parsing, and fewer than three fields fails on indexing;
        // neither entry is silently skipped.
        assertFailsWith<NumberFormatException> { Worlds.parse("one;h;W") }
        assertFailsWith<IndexOutOfBoundsException> { Worlds.parse("1;h") }
    }

    @Test
    fun `whitelist worlds show only to listed names, and someone always sees the first`() {
        // `w2` is hidden because neither "bob" nor the null name is in the allowed set. A null
        // name is accepted rather than rejected.
        assertEquals(listOf(w1, w3), WorldSelect.visibleFor(listOf(w1, w2, w3), listOf("bob", null), setOf("owner")))
        // Name matching ignores case: "OWNER" unlocks a world whose allowed set holds "owner".
        assertEquals(listOf(w1, w2, w3), WorldSelect.visibleFor(listOf(w1, w2, w3), listOf("bob", "OWNER"), setOf("owner")))
        // Even with nobody allowed, the only world stays visible, so the result is never empty
        // when the input is not.
        assertEquals(listOf(w2), WorldSelect.visibleFor(listOf(w2), listOf("bob"), emptySet()))
    }

    @Test
    fun `owners get their remembered world, everyone else the first`() {
        val visible = listOf(w1, w2)
        assertTrue(WorldSelect.canChoose(" Owner ", visible))
        assertFalse(WorldSelect.canChoose("owner", listOf(w1)))
        assertFalse(WorldSelect.canChoose("moderator", visible))
        // "coowner" gets remembered world 2. With remembered id 3, which is not visible, "owner"
        // falls back to the first world. "player" gets the first world whatever is remembered, and
        // an empty list gives null.
        assertEquals(w2, WorldSelect.effective("coowner", visible, 2))
        assertEquals(w1, WorldSelect.effective("owner", visible, 3))
        assertEquals(w1, WorldSelect.effective("player", visible, 2))
        assertNull(WorldSelect.effective(null, emptyList(), 2))
    }

    @Test
    fun `the chosen world is remembered per account`(@TempDir dir: Path) {
        // A fresh store has nothing remembered, so load gives null rather than a default.
        val store = WorldChoiceStore(dir.resolve("data"))
        assertNull(store.load("owner"))
        store.save(" Owner ", 2)
        store.save("other", 3)
        // A new store on the same folder reads the saved value, which shows the choice is written
        // to disk. The " Owner " and "OWNER" keys match, so keys are normalised for case and
        // spaces. Saving "other" did not overwrite it.
        assertEquals(2, WorldChoiceStore(dir.resolve("data")).load("OWNER"))
        assertEquals(3, store.load("other"))
    }

    @Test
    fun `a probe tells a reachable world from one that is down`() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.2")).use { up ->
            assertTrue(WorldProbe.reachable(w1.copy(host = "127.0.0.2"), up.localPort))
            val port = up.localPort
            // Closing the listener frees the port, so the probe on the same port now fails and
            // `problem` returns a message instead of null.
            up.close()
            assertEquals("World 1 cannot be reached right now. Check your internet connection or pick another world.",
                WorldProbe.problem(w1.copy(host = "127.0.0.2"), port))
            // For `w2` the message differs from `w1`'s and mentions Tailscale.
            assertTrue(WorldProbe.problem(w2.copy(host = "127.0.0.2"), port)!!.contains("Tailscale"))
        }
    }
}
