/*
 * Pretends to be the packaged launcher by setting jpackage.app-path to an exe under the temporary
 * folder, and clears the property after each test. whyNot returns a reason string, or null when an
 * update may go ahead. stage downloads the zip from a local server and checks its SHA-256 against
 * the manifest, then unpacks it under data/update/new and writes swap.cmd.
 */
package ixsaza.launcher

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SelfUpdateTest {
    @TempDir lateinit var dir: Path

    @AfterTest
    fun unpackage() {
        System.clearProperty("jpackage.app-path")
    }

    private fun packaged(): SelfUpdate {
        // The exe sits in an install folder, separate from the data folder passed to SelfUpdate.
        System.setProperty("jpackage.app-path", dir.resolve("install/IxsaZa.exe").toString())
        return SelfUpdate(dir.resolve("data"))
    }

    @Test
    fun `whyNot names each reason, and a packaged launcher with a newer zip may update`() {
        val good = Manifest("1", launcherVersion = "9.0", launcherUrl = "https://x/IxsaZa.zip?v=9", launcherSha256 = "ab")
        // Without the property, this reason comes first.
        assertEquals("not running as the packaged exe (no jpackage.app-path)", SelfUpdate(dir).whyNot(good))
        val self = packaged()
        assertEquals("launcherUrl is not a .zip: https://x/IxsaZa.exe", self.whyNot(good.copy(launcherUrl = "https://x/IxsaZa.exe")))
        assertEquals("the manifest has no launcherSha256", self.whyNot(good.copy(launcherSha256 = "")))
        // A version that is not newer names that version in parentheses.
        assertEquals("already up to date (0)", self.whyNot(good.copy(launcherVersion = "0")))
        assertNull(self.whyNot(good))
        assertTrue(self.canUpdate(good))
        // isZip ignores case and a trailing fragment, and accepts text that is not a valid URI.
        assertTrue(SelfUpdate.isZip("not a uri.ZIP#top"))
        // The .zip must end the path.
        assertFalse(SelfUpdate.isZip("https://x/a.zip/readme"))
    }

    /**
     * Builds a zip with one entry of that name holding the bytes "exe".
     */
    private fun zip(entry: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entry)); it.write("exe".toByteArray()); it.closeEntry() }
    }.toByteArray()

    /**
     * Stops the server in finally, because two of the cases expect stage to throw.
     */
    private fun stage(bytes: ByteArray, sha: String) {
        val server = httpServer("/IxsaZa.zip" to { ex -> ex.send(200, bytes) })
        try {
            packaged().stage(Manifest("1", launcherVersion = "9", launcherUrl = server.url + "/IxsaZa.zip", launcherSha256 = sha))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `stage unpacks a good zip for the swap, and refuses a damaged download and a zip entry outside its folder`() {
        val good = zip("IxsaZa/IxsaZa.exe")
        stage(good, CacheSeed.sha256(good))
        assertTrue(Files.exists(dir.resolve("data/update/new/IxsaZa/IxsaZa.exe")))
        val swap = Files.readAllLines(dir.resolve("data/update/swap.cmd"))
        // The swap script's last line relaunches the installed exe, with an empty quoted title
        // before the path.
        assertEquals("start \"\" \"${dir.resolve("install")}\\IxsaZa.exe\"", swap.last())

        // A hash that does not match the download raises IllegalStateException.
        val damaged = assertFailsWith<IllegalStateException> { stage(good, "00") }
        assertEquals("Launcher download damaged (hash mismatch)", damaged.message)

        val evil = zip("../../evil.exe")
        // An entry that climbs out of its folder is refused with IllegalArgumentException, and
        // nothing is written above the data folder.
        val refused = assertFailsWith<IllegalArgumentException> { stage(evil, CacheSeed.sha256(evil)) }
        assertEquals("Bad path in launcher zip: ../../evil.exe", refused.message)
        assertFalse(Files.exists(dir.resolve("data/evil.exe")) || Files.exists(dir.resolve("evil.exe")))
    }
}
