/*
 * Runs Updater against local HTTP servers that build a Manifest on the fly, pointing file URLs
 * back at the same port, and records which files were fetched. For each path, serve() takes the
 * bytes to send and the bytes whose hash and size go into the manifest, so a difference between
 * the two acts as a damaged download. The cache test splits files into 65536-byte chunks named by
 * SHA-256 and kept in a shared companion map. It counts chunk requests to show that only changed
 * chunks are fetched.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class UpdaterTest {
    @TempDir lateinit var dir: Path

    private fun sha(bytes: ByteArray) = CacheSeed.sha256(bytes)

    /** Serves a manifest of [files] (path to served bytes, with the hash of the expected bytes). */
    private fun serve(files: Map<String, Pair<ByteArray, ByteArray>>, min: String = "", fetched: MutableList<String>) =
        httpServer("/" to { ex ->
            val path = ex.requestURI.path
            if (path == "/manifest.json") {
                // The port comes from the exchange, because the server binds to a free port only
                // when it is created.
                val base = "http://127.0.0.1:${ex.localAddress.port}"
                val manifest = Manifest("7", minLauncherVersion = min, files = files.map { (p, v) ->
                    ManifestFile(p, sha(v.second), v.second.size.toLong(), "$base/files/$p")
                })
                ex.send(200, Json.encodeToString(Manifest.serializer(), manifest))
            } else {
                // Records each fetched file's path without its /files/ prefix.
                fetched += path.removePrefix("/files/")
                ex.send(200, files.getValue(path.removePrefix("/files/")).first)
            }
        })

    @Test
    fun `outdated files are downloaded and hash-checked with progress`() {
        val client = dir.resolve("client")
        Files.createDirectories(client)
        // This file already matches the manifest, so it must not be fetched.
        Files.writeString(client.resolve("same.txt"), "same")
        val fetched = mutableListOf<String>()
        val server = serve(mapOf(
            "same.txt" to ("same".toByteArray() to "same".toByteArray()),
            "lib/new.jar" to ("new".toByteArray() to "new".toByteArray())), fetched = fetched)
        val steps = mutableListOf<Pair<String, Double>>()
        val updater = Updater(server.url + "/manifest.json", client)
        val manifest = updater.update { text, fraction -> steps += text to fraction }
        server.stop(0)

        assertEquals("7", manifest?.clientVersion)
        assertEquals(listOf("lib/new.jar"), fetched)
        assertEquals("new", Files.readString(client.resolve("lib/new.jar")))
        // After a full success, client-version.txt holds the manifest's version.
        assertEquals("7", Files.readString(client.resolve("client-version.txt")))
        assertNull(updater.lastError)
        assertTrue(steps.any { it.first == "Updating game files: lib/new.jar" })
        // The final progress step reports the client version with a fraction of 1.0.
        assertEquals("Up to date (client 7)" to 1.0, steps.last())
    }

    @Test
    fun `a damaged download keeps the old file and sets lastError`() {
        val client = dir.resolve("client")
        Files.createDirectories(client)
        Files.writeString(client.resolve("a.jar"), "old")
        // Sends "broken" while the manifest expects the hash of "good".
        val server = serve(mapOf("a.jar" to ("broken".toByteArray() to "good".toByteArray())), fetched = mutableListOf())
        val updater = Updater(server.url + "/manifest.json", client)
        updater.update { _, _ -> }
        server.stop(0)

        assertEquals("old", Files.readString(client.resolve("a.jar")))
        // lastError is the file path, a colon, then the failure message.
        assertEquals("a.jar: Download damaged (hash mismatch): a.jar", updater.lastError)
        // A failed file keeps the version file from being written.
        assertFalse(Files.exists(client.resolve("client-version.txt")))
    }

    @Test
    fun `below the minimum version nothing is touched, and offline gives null`() {
        val client = dir.resolve("client")
        val fetched = mutableListOf<String>()
        // A minimum launcher version of 99 makes the update stop before any file work.
        val server = serve(mapOf("a.jar" to ("a".toByteArray() to "a".toByteArray())), min = "99", fetched = fetched)
        val manifest = Updater(server.url + "/manifest.json", client).update { _, _ -> }
        server.stop(0)

        assertEquals("99", manifest?.minLauncherVersion)
        assertTrue(fetched.isEmpty())
        // The client folder is never even created.
        assertFalse(Files.exists(client))
        // With the server stopped, update returns null.
        assertNull(Updater(server.url + "/manifest.json", client).update { _, _ -> })
    }

    @Test
    fun `isOlder compares dotted versions by number`() {
        // Parts compare as numbers, so 2 is below 10.
        assertTrue(Updater.isOlder("1.2", "1.10"))
        // A trailing .0 counts as equal, so the result is not older.
        assertFalse(Updater.isOlder("1.0", "1"))
        assertFalse(Updater.isOlder("2.0", "1.9"))
        // The "-beta" suffix still compares below 1.2.1.
        assertTrue(Updater.isOlder("1.2-beta", "1.2.1"))
        assertFalse(Updater.isOlder("0", ""))
    }

    @Test
    fun `the game cache is installed, then updated by its changed chunk only`() {
        val client = dir.resolve("client")
        val cache = dir.resolve("cache")
        // 150,000 bytes split into chunks of 65,536, 65,536 and 18,928; with the 10-byte index as
        // one more chunk, an install makes 4 requests.
        val dat = ByteArray(150_000) { (it % 251).toByte() }
        val requests = AtomicInteger()
        // A var read by the manifest handler, so reassigning it changes what the next manifest
        // request serves.
        var section = cacheSection("v1", mapOf(CacheSeed.DAT to dat, CacheSeed.MASTER_INDEX to ByteArray(10) { 1 }))
        val server = httpServer(
            "/manifest.json" to { ex ->
                ex.send(200, Json.encodeToString(Manifest.serializer(), Manifest("1", cache = section.copy(baseUrl = "http://127.0.0.1:${ex.localAddress.port}/cache"))))
            },
            "/cache/" to { ex ->
                requests.incrementAndGet()
                // Chunks are served by hash from the shared map; an unknown hash throws inside the
                // handler.
                ex.send(200, chunks.getValue(ex.requestURI.path.removePrefix("/cache/")))
            })
        val first = Updater(server.url + "/manifest.json", client, cache)
        first.update { _, _ -> }
        assertEquals("INSTALL", first.cacheAction)
        assertEquals(4, requests.get())
        assertTrue(dat.contentEquals(Files.readAllBytes(cache.resolve(CacheSeed.DAT))))

        // Byte 140,000 lies in the third chunk, which spans 131,072 to 149,999, so only that
        // chunk's hash changes and one request suffices.
        dat[140_000] = 9
        section = cacheSection("v2", mapOf(CacheSeed.DAT to dat, CacheSeed.MASTER_INDEX to ByteArray(10) { 1 }))
        requests.set(0)
        val second = Updater(server.url + "/manifest.json", client, cache)
        second.update { _, _ -> }
        server.stop(0)
        assertEquals("UPDATE", second.cacheAction)
        assertEquals(1, requests.get())
        assertTrue(dat.contentEquals(Files.readAllBytes(cache.resolve(CacheSeed.DAT))))
    }

    companion object {
        /** Every chunk any test's cache section names, by its hash. */
        val chunks = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

        /**
         * Splits each file into 65536-byte chunks, the last one shorter, stores each chunk under
         * its hash, and records the file's size, its whole-file hash and the chunk hashes in
         * order.
         */
        fun cacheSection(version: String, files: Map<String, ByteArray>, baseUrl: String = "") = CacheSection(
            version, baseUrl, 65536,
            files.map { (name, bytes) ->
                val hashes = (bytes.indices step 65536).map { start ->
                    val chunk = bytes.copyOfRange(start, minOf(bytes.size, start + 65536))
                    CacheSeed.sha256(chunk).also { chunks[it] = chunk }
                }
                CacheFile(name, bytes.size.toLong(), CacheSeed.sha256(bytes), hashes)
            })
    }
}
