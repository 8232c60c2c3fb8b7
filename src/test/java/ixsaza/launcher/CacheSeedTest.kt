/*
 * Checks CacheSeed.sync against a local server that serves chunk bytes from UpdaterTest.chunks,
 * looked up by the path after /cache/. Most cases start from a LIVE folder holding small old
 * files, then check the returned Action, the files on disk and any backup folder next to LIVE. The
 * section comes from UpdaterTest.cacheSection built over the files map, so a synced cache must end
 * up holding exactly those bytes.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CacheSeedTest {
    @TempDir lateinit var dir: Path

    /**
     * The bad-count case cuts the dat file's chunk list to one entry, which only changes the list
     * if 70,000 bytes span more than one chunk.
     */
    private val files = mapOf(CacheSeed.DAT to ByteArray(70_000) { 3 }, CacheSeed.MASTER_INDEX to ByteArray(8) { 4 })

    /**
     * running is passed to CacheSeed as clientRunning. The finally stops the server even when sync
     * throws on a refused section.
     */
    private fun seed(cache: Path, running: Boolean = false, section: CacheSection = UpdaterTest.cacheSection("v1", files)) =
        httpServer("/cache/" to { ex -> ex.send(200, UpdaterTest.chunks.getValue(ex.requestURI.path.removePrefix("/cache/"))) }).let { server ->
            try {
                // The progress callback is ignored.
                CacheSeed(section.copy(baseUrl = server.url + "/cache"), cache, clientRunning = { running }).sync { _, _ -> }
            } finally {
                server.stop(0)
            }
        }

    /**
     * Only the two cache files are written, so LIVE counts as an install without a marker.
     */
    private fun oldInstall(): Path = dir.resolve("LIVE").also {
        Files.createDirectories(it)
        Files.write(it.resolve(CacheSeed.DAT), byteArrayOf(1, 2, 3))
        Files.write(it.resolve(CacheSeed.MASTER_INDEX), byteArrayOf(1))
    }

    @Test
    fun `an install without a marker is replaced and kept as a backup`() {
        val cache = oldInstall()
        assertEquals(CacheSeed.Action.REPLACE, seed(cache))
        assertTrue(files.getValue(CacheSeed.DAT).contentEquals(Files.readAllBytes(cache.resolve(CacheSeed.DAT))))
        // The old install is moved next to LIVE under a name starting "LIVE.old-", and exactly one
        // such folder must exist.
        val backups = Files.list(dir).use { s -> s.filter { it.fileName.toString().startsWith("LIVE.old-") }.toList() }
        assertEquals(1, backups.size)
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(Files.readAllBytes(backups[0].resolve(CacheSeed.DAT))))
        // A second sync with the same section finds nothing to do.
        assertEquals(CacheSeed.Action.UP_TO_DATE, seed(cache))
    }

    @Test
    fun `the replace and the update are blocked while the game runs`() {
        val cache = oldInstall()
        // While the game runs, neither the replace nor the update touches the files.
        assertEquals(CacheSeed.Action.BLOCKED, seed(cache, running = true))
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(Files.readAllBytes(cache.resolve(CacheSeed.DAT))))
        assertEquals(CacheSeed.Action.REPLACE, seed(cache))
        val v2 = UpdaterTest.cacheSection("v2", files + (CacheSeed.MASTER_INDEX to ByteArray(8) { 5 }))
        // Version v2 changes only the master index; while the game is blocked the v1 index bytes
        // stay on disk.
        assertEquals(CacheSeed.Action.BLOCKED, seed(cache, running = true, section = v2))
        assertTrue(files.getValue(CacheSeed.MASTER_INDEX).contentEquals(Files.readAllBytes(cache.resolve(CacheSeed.MASTER_INDEX))))
    }

    @Test
    fun `a bad file name or chunk count is refused`() {
        val good = UpdaterTest.cacheSection("v1", files)
        // The extra entry's name climbs out of the cache folder with "..".
        val badName = good.copy(files = good.files + good.files[1].copy(name = "../main_file_cache.idx1"))
        assertFailsWith<IllegalArgumentException> { seed(dir.resolve("a"), section = badName) }
        val badCount = good.copy(files = listOf(good.files[0].copy(chunks = good.files[0].chunks.take(1)), good.files[1]))
        assertFailsWith<IllegalArgumentException> { seed(dir.resolve("b"), section = badCount) }
        // Neither refused section leaves its target folder behind.
        assertTrue(Files.notExists(dir.resolve("a")) && Files.notExists(dir.resolve("b")))
    }
}
