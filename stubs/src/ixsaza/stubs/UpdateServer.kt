// Stand-in for the IxsaZa update server: GET /manifest.json is built on each request from the
// client folder's files and the game cache folder, which it serves under /files/ and /cache/,
// with the launcher versions and zip named in update.properties.
package ixsaza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.name
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateServer(port: Int, private val clientDir: Path, private val cacheDir: Path, private val settings: Properties) {
    /** Where each chunk of the last manifest's cache lies: file, offset and length, by its sha256. */
    private val chunks = HashMap<String, Triple<Path, Long, Int>>()

    init {
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/manifest.json") { ex -> ex.reply(200, manifest("http://" + ex.requestHeaders.getFirst("Host"))) }
            createContext("/files/") { ex -> serveFile(ex, clientDir, ex.requestURI.path.removePrefix("/files/")) }
            createContext("/cache/") { ex -> serveChunk(ex, ex.requestURI.path.removePrefix("/cache/")) }
            createContext("/launcher/") { ex -> serveFile(ex, Path.of("."), settings.getProperty("launcherZip", "")) }
            start()
        }
    }

    @Synchronized
    private fun manifest(base: String): String {
        val files = Files.walk(clientDir).use { s -> s.filter { Files.isRegularFile(it) }.sorted().toList() }
        val zip = settings.getProperty("launcherZip", "").takeIf { it.isNotBlank() }?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }
        return buildJsonObject {
            put("clientVersion", settings.getProperty("clientVersion", "1"))
            put("launcherVersion", settings.getProperty("launcherVersion", ""))
            put("minLauncherVersion", settings.getProperty("minLauncherVersion", ""))
            put("launcherUrl", if (zip != null) "$base/launcher/${zip.name}" else settings.getProperty("launcherUrl", ""))
            put("launcherSha256", if (zip != null) sha256(Files.readAllBytes(zip)) else settings.getProperty("launcherSha256", ""))
            put("files", JsonArray(files.map { f ->
                val path = clientDir.relativize(f).joinToString("/")
                val bytes = Files.readAllBytes(f)
                buildJsonObject { put("path", path); put("sha256", sha256(bytes)); put("size", bytes.size); put("url", "$base/files/$path") }
            }))
            cache(base)?.let { put("cache", it) }
        }.toString()
    }

    /** The cache section, when the cache folder holds the dat2 and the master index. */
    private fun cache(base: String): kotlinx.serialization.json.JsonObject? {
        val names = listOf("main_file_cache.dat2", "main_file_cache.idx255")
        if (names.any { !Files.isRegularFile(cacheDir.resolve(it)) }) return null
        val files = Files.list(cacheDir).use { s -> s.filter { Regex("main_file_cache\\.(dat2|idx\\d{1,3})").matches(it.name) }.sorted().toList() }
        chunks.clear()
        val entries = files.map { f ->
            val bytes = Files.readAllBytes(f)
            val hashes = (bytes.indices step CHUNK).map { start ->
                val length = minOf(CHUNK, bytes.size - start)
                sha256(bytes.copyOfRange(start, start + length)).also { chunks[it] = Triple(f, start.toLong(), length) }
            }
            buildJsonObject {
                put("name", f.name); put("size", bytes.size); put("sha256", sha256(bytes))
                put("chunks", JsonArray(hashes.map { JsonPrimitive(it) }))
            }
        }
        return buildJsonObject {
            put("version", sha256(entries.joinToString { it["sha256"].toString() }.toByteArray()).take(16))
            put("baseUrl", "$base/cache"); put("chunkSize", CHUNK); put("files", JsonArray(entries))
        }
    }

    private fun serveFile(ex: HttpExchange, dir: Path, relative: String) {
        val base = dir.toAbsolutePath().normalize()
        val file = base.resolve(relative).normalize()
        if (relative.isBlank() || !file.startsWith(base) || !Files.isRegularFile(file)) return ex.reply(404, "not found", "text/plain")
        ex.reply(200, Files.readAllBytes(file), "application/octet-stream")
    }

    @Synchronized
    private fun serveChunk(ex: HttpExchange, hash: String) {
        val (file, offset, length) = chunks[hash] ?: return ex.reply(404, "not found", "text/plain")
        val bytes = Files.readAllBytes(file).copyOfRange(offset.toInt(), offset.toInt() + length)
        ex.reply(200, bytes, "application/octet-stream")
    }

    private companion object {
        const val CHUNK = 65536
    }
}
