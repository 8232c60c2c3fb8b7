package ixsaza.launcher

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import kotlin.io.path.inputStream
import kotlinx.serialization.json.Json

/**
 * Keeps the client folder in sync with the server's update manifest. Installs/repairs into `clientDir`.
 */
class Updater(
    private val manifestUrl: String,
    private val clientDir: Path,
    /** Where the cache lives. Null disables the cache pass. */
    private val cacheDir: Path? = null,
    /** When this returns true for the fetched manifest, the cache pass is skipped for this update. */
    private val deferCache: (Manifest) -> Boolean = { false },
    /** True while the game client is running; handed to the cache pass so it can hold off its writes. */
    private val clientRunning: () -> Boolean = { false },
) {
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    // Unknown manifest fields are ignored, so the server can add keys without breaking decoding.
    private val json: Json = Json { ignoreUnknownKeys = true }

    /** Exact client-half download failure ("path: cause"), or null. */
    @Volatile
    var lastError: String? = null

    /** What the last cache pass did, or null if it never ran. */
    @Volatile
    var cacheAction: String? = null

    /** The last cache-pass failure message, or null. */
    @Volatile
    var cacheError: String? = null

    /**
     * Fetches the manifest and updates out-of-date files, reporting `progress(status, 0.0..1.0)`.
     * Returns the manifest (null if offline); sets [lastError] after a failed download.
     */
    fun update(progress: (status: String, fraction: Double) -> Unit): Manifest? {
        progress("Checking for updates...", 0.0)
        val manifest: Manifest = try {
            val response = http.send(
                HttpRequest.newBuilder(URI.create(manifestUrl)).timeout(Duration.ofSeconds(15)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // Any non-200 reply is treated like being offline.
            if (response.statusCode() != 200) return null
            json.decodeFromString(Manifest.serializer(), response.body())
        } catch (exception: Exception) {
            return null
        }

        if (isOlder(LAUNCHER_VERSION, manifest.minLauncherVersion)) {
            // Launcher too old for this manifest: return it without touching any files.
            return manifest
        }

        // A missing file or one whose hash differs counts as outdated. Matching files are skipped.
        val outdated = manifest.files.filterNot { matches(clientDir.resolve(it.path), it.sha256) }
        // Clamped to 1 so the fraction never divides by zero when nothing is outdated or every
        // size is 0.
        val totalBytes = outdated.sumOf { it.size }.coerceAtLeast(1)
        var doneBytes = 0L
        for (file in outdated) {
            progress("Updating game files: ${file.path}", doneBytes.toDouble() / totalBytes)
            try {
                download(file)
            } catch (exception: Exception) {
                lastError = "${file.path}: ${exception.message ?: exception.javaClass.simpleName}"
                // Stops at the first failure. Later files, the cache pass and the version file are
                // left untouched.
                return manifest
            }
            doneBytes += file.size
        }

        // Client files are current: run the cache pass unless deferred. A failure here is recorded, not fatal.
        val cacheSection = manifest.cache
        // The cache pass runs only after every client file downloaded without error.
        if (cacheSection != null && cacheDir != null && !deferCache(manifest)) {
            try {
                cacheAction = CacheSeed(cacheSection, cacheDir, clientRunning = clientRunning).sync(progress).name
            } catch (exception: Exception) {
                cacheError = exception.message ?: exception.javaClass.simpleName
            }
        }

        // Everything applied: record the client build this install now runs (best effort).
        runCatching { Files.writeString(clientDir.resolve("client-version.txt"), manifest.clientVersion) }

        progress("Up to date (client ${manifest.clientVersion})", 1.0)
        return manifest
    }

    /** Streams one manifest file to disk, atomically via a `.part` temp file, sha256-verified. */
    private fun download(file: ManifestFile) {
        // Normalizing before the prefix check means a manifest path like "../x" resolves outside
        // clientDir and is rejected before anything is written.
        val target = clientDir.resolve(file.path).normalize()
        if (!target.startsWith(clientDir)) {
            throw IllegalArgumentException("Manifest path outside the client folder: ${file.path}")
        }
        Files.createDirectories(target.parent)
        // The temp file sits next to the target, so the atomic move stays within one directory and
        // one filesystem.
        val temp = target.resolveSibling(target.fileName.toString() + ".part")

        val response = http.send(
            HttpRequest.newBuilder(URI.create(file.url)).timeout(Duration.ofMinutes(5)).build(),
            HttpResponse.BodyHandlers.ofFile(temp),
        )
        check(response.statusCode() == 200) { "Download failed (${response.statusCode()}): ${file.path}" }
        // The hash is checked before the move, so a damaged download never replaces the existing
        // file.
        check(matches(temp, file.sha256)) { "Download damaged (hash mismatch): ${file.path}" }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun matches(path: Path, sha256: String): Boolean =
        Files.isRegularFile(path) && sha256(path).equals(sha256, ignoreCase = true)

    companion object {
        /** The app's version, from the JAR manifest's Implementation-Version; "0" when there is none. */
        val LAUNCHER_VERSION: String =
            Updater::class.java.`package`?.implementationVersion ?: "0"

        /** True when the dotted [version] is older than [other]. Non-numeric parts count as 0, missing parts
         *  as 0, and a blank [other] is never newer. */
        fun isOlder(version: String, other: String): Boolean {
            // A blank minimum never blocks the launcher.
            if (other.isBlank()) return false
            // Example: "1.2-beta" parses as [1, 0], because "2-beta" is not numeric.
            fun parse(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
            val (mine, theirs) = parse(version) to parse(other)
            for (i in 0 until maxOf(mine.size, theirs.size)) {
                val a = mine.getOrElse(i) { 0 }
                val b = theirs.getOrElse(i) { 0 }
                // Example: isOlder("1.2", "1.10") is true because 2 < 10, and "1.0" versus "1" is
                // equal, so false.
                if (a != b) return a < b
            }
            return false
        }

        fun sha256(path: Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            path.inputStream().use { input ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Produces 64 lowercase hex characters. matches() compares them ignoring case.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
