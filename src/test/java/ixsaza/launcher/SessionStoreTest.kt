/*
 * Saves a session, shows that the file's bytes do not contain the session text, and loads the
 * session back. A file of 40 arbitrary bytes makes load return null and delete the file. Loading
 * again, with no file left, also gives null.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class SessionStoreTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a saved session loads back, is not kept in plain text, and a corrupt file is deleted`() {
        val file = dir.resolve("data/session")
        SessionStore.save(file, "secret-session-1")
        assertFalse(Files.readAllBytes(file).decodeToString().contains("secret-session-1"))
        assertEquals("secret-session-1", SessionStore.load(file))

        Files.write(file, ByteArray(40) { 7 })
        assertNull(SessionStore.load(file))
        assertFalse(Files.exists(file))
        assertNull(SessionStore.load(file))
    }
}
