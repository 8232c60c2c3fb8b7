package ixsaza.launcher

import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json

/**
 * Installs the game cache described by a manifest's cache section. Every chunk is downloaded
 * from the section's base URL by its sha256 and checked against that hash.
 *
 *  - **install** (no cache yet): every chunk is downloaded;
 *  - **update** (the installed `main_file_cache.dat2` still matches the hash recorded in the
 *    [SeedMarker]): only chunks that differ are downloaded, the rest is copied from the
 *    installed files;
 *  - **replace** (no readable marker, or the dat2 changed since install): a fresh cache is
 *    built next to the old one and swapped in, and the old one is kept as a backup.
 *
 * Downloads land in `.part` files, which are hash-verified before they replace the cache
 * files; the marker is written last.
 */
class CacheSeed(
    private val section: CacheSection,
    private val dir: Path,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
    /** True while the game client runs — the cache is never swapped then. */
    private val clientRunning: () -> Boolean = { false },
    /** Status-line prefix while downloading ("Downloading the game cache" for a normal
     *  install, "Replacing the game cache" when an incompatible install is replaced). */
    private val label: String = "Downloading the game cache",
) {
    private val json = Json { ignoreUnknownKeys = true }
    /** Outcome of [decide] and [sync]. */
    enum class Action { UP_TO_DATE, INSTALL, UPDATE, REPLACE, BLOCKED }

    private val dat = section.files.firstOrNull { it.name == DAT }
    private val markerFile: Path get() = dir.resolve(MARKER)

    /** What [sync] would do — reads the marker and, if the version differs, hashes the dat2. */
    fun decide(): Action {
        // Both the dat2 and the master index must exist for the cache to count as installed;
        // either one missing means a full install.
        val installed = Files.isRegularFile(dir.resolve(DAT)) &&
            Files.isRegularFile(dir.resolve(MASTER_INDEX))
        if (!installed) return Action.INSTALL
        // An installed cache without a readable marker can't be trusted to match the manifest.
        val marker = runCatching {
            json.decodeFromString<SeedMarker>(Files.readString(markerFile))
        }.getOrNull() ?: return Action.REPLACE
        if (marker.version == section.version) return Action.UP_TO_DATE
        // The install was built for another manifest: take the incremental path only if the
        // dat2 still matches what install recorded.
        val datMatches = Updater.sha256(dir.resolve(DAT)).equals(marker.datSha256, true)
        return if (datMatches) Action.UPDATE else Action.REPLACE
    }

    /** Downloads what's missing and swaps it in. `progress(status, fraction 0..1)`. */
    fun sync(progress: (String, Double) -> Unit): Action {
        validate()
        return when (val action = decide()) {
            Action.UP_TO_DATE -> action
            Action.REPLACE -> replace(progress)
            else -> {
                // An update overwrites the installed files in place, so like a replace it waits
                // while the client runs.
                if (action == Action.UPDATE && clientRunning()) return Action.BLOCKED
                // Verified chunks in `.part` files are reused, so a re-run after a failure
                // only fetches what is still missing.
                write(action == Action.UPDATE, progress)
                action
            }
        }
    }

    /**
     * Swap an incompatible install for a fresh one — the old install moves to
     * `<cache>.old-YYYYMMDD` and backups are pruned to one copy.
     *
     * Refused while the client runs or while the cache directory can't be moved.
     */
    private fun replace(progress: (String, Double) -> Unit): Action {
        if (clientRunning() || isLocked()) return Action.BLOCKED
        // Stage the replacement next to the install and verify it COMPLETELY before touching
        // anything — if the download fails, the old install is untouched and the user is not
        // left without a cache.
        val staging = dir.resolveSibling("${dir.fileName}.new")
        Files.createDirectories(staging)
        val need = section.files.sumOf { it.size }
        // Fail fast if there isn't room for the new copy plus some headroom.
        val free = runCatching { Files.getFileStore(staging).usableSpace }.getOrDefault(Long.MAX_VALUE)
        // 64 MiB of headroom on top of the summed file sizes. If the free space can't be read, the
        // check passes rather than blocking the replace.
        if (free <= need + (64L shl 20)) {
            error("Not enough free disk space for the new game cache " +
                "(need ${need shr 20} MB, free ${free shr 20} MB)")
        }
        CacheSeed(
            section, staging, http,
            clientRunning = clientRunning, label = "Replacing the game cache",
        ).write(false, progress)
        progress("Installing the new game cache...", 1.0)
        // The download can take minutes, so the client and lock checks are repeated right before
        // the old install is moved away.
        if (clientRunning() || isLocked()) return Action.BLOCKED // started while downloading
        var previous: Path? = null
        if (Files.exists(dir)) {
            // BASIC_ISO_DATE yields yyyyMMdd, matching the prefix that pruneBackups looks for.
            val stamp = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
            var target = dir.resolveSibling("${dir.fileName}.old-$stamp")
            if (Files.exists(target)) {
                // Second backup on the same day: add the time so the first isn't overwritten.
                val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"))
                target = dir.resolveSibling("${target.fileName}-$time")
            }
            Files.move(dir, target)
            previous = target
        }
        try {
            Files.move(staging, dir)
        } catch (e: Exception) {
            // Undo, so the user is never left with neither install.
            if (previous != null && !Files.exists(dir)) Files.move(previous, dir)
            throw e
        }
        pruneBackups(keep = 1)
        return Action.REPLACE
    }

    /**
     * Probe for a held cache directory: move it aside and immediately back. A failed
     * round-trip means something holds files in it, so the swap is deferred.
     */
    private fun isLocked(): Boolean {
        if (!Files.isDirectory(dir)) return false
        val aside = dir.resolveSibling("${dir.fileName}.probe")
        return try {
            Files.move(dir, aside)
            Files.move(aside, dir)
            false
        } catch (_: Exception) {
            // A failed probe may have stopped after the first move; put the directory back so the
            // cache is not left under the .probe name.
            if (!Files.exists(dir) && Files.exists(aside)) runCatching { Files.move(aside, dir) }
            true
        }
    }

    /** Older installs are kept for rollback; only the newest [keep] are kept. */
    private fun pruneBackups(keep: Int) {
        val prefix = "${dir.fileName}.old-"
        val parent = dir.parent ?: return
        val old = Files.list(parent).use { entries ->
            entries.filter { it.fileName.toString().startsWith(prefix) && Files.isDirectory(it) }
                .toList()
        }
        // Backup names end in a yyyyMMdd stamp (optionally -HHmmss), so descending name order is
        // newest first among same-prefix directories.
        old.sortedByDescending { it.fileName.toString() }
            .drop(keep)
            .forEach { runCatching { it.toFile().deleteRecursively() } }
    }

    private fun write(incremental: Boolean, progress: (String, Double) -> Unit) {
        Files.createDirectories(dir)
        // Work out, per file, which chunks are not byte-identical to the manifest —
        // verified via [.part] in a previous run, otherwise checked against the installed
        // cache's copy (only possible in incremental mode) — so the total is known up
        // front.
        val missingByFile = HashMap<String, MutableSet<Int>>()
        var needBytes = 0L
        for (file in section.files) {
            // A chunk counts as present if either the .part file or (in incremental mode) the
            // installed file already holds matching bytes at its offset.
            val verifiedSources = listOfNotNull(
                partOf(file).takeIf { Files.isRegularFile(it) },
                dir.resolve(file.name).takeIf { incremental && Files.isRegularFile(it) },
            )
            for (i in file.chunks.indices) {
                if (verifiedSources.none { chunkMatches(it, file, i) }) {
                    missingByFile.getOrPut(file.name) { HashSet() }.add(i)
                    needBytes += chunkLength(file, i)
                }
            }
        }
        var done = 0L
        // Floored at 1 so the percentage and fraction never divide by zero when nothing needs
        // downloading; needBytes stays the real figure for the MB text.
        val total = needBytes.coerceAtLeast(1)
        for (file in section.files) {
            val part = partOf(file)
            // Fresh mode has nothing to copy from.
            val old = dir.resolve(file.name).takeIf { incremental && Files.isRegularFile(it) }
            RandomAccessFile(part.toFile(), "rw").use { raf ->
                raf.setLength(file.size)
                for (i in file.chunks.indices) {
                    val start = i.toLong() * section.chunkSize
                    // A chunk in the missing set is always downloaded, even when the installed
                    // copy could supply it; "missing" already means neither source matched.
                    if (i in (missingByFile[file.name] ?: emptySet())) {
                        progress("$label (${done shr 20} of ${needBytes shr 20} MB, ${done * 100 / total}%)",
                            done.toDouble() / total)
                        val chunk = download(file.chunks[i], chunkLength(file, i))
                        raf.seek(start)
                        raf.write(chunk)
                        done += chunk.size
                    } else if ((!Files.isRegularFile(part) || !chunkMatchesOpen(raf, file, i)) && old != null) {
                        // Unchanged chunk without a verified `.part` copy: take it from the
                        // installed cache.
                        raf.seek(start)
                        raf.write(readChunk(old, start, chunkLength(file, i)))
                    }
                }
            }
            // Whole-file hash as the final check: chunk checks alone would not catch a wrong chunk
            // count or stale tail bytes.
            if (!Updater.sha256(part).equals(file.sha256, true))
                error("Cache file damaged (hash mismatch): ${file.name}")
        }
        progress("Installing the game cache...", 1.0)
        // The marker vanishes while the files change under their final names, so a crash
        // mid-swap can never leave a marker vouching for a mixed (old + new version) cache.
        Files.deleteIfExists(markerFile)
        // Remove cache files the new version no longer has; `.part` files stay until moved.
        val keep = section.files.mapTo(HashSet()) { it.name }
        Files.list(dir).use { entries ->
            entries.filter {
                // Only files with the cache prefix are considered, so the marker and unrelated
                // files in dir are never deleted here.
                it.fileName.toString().startsWith("main_file_cache.") &&
                    !it.fileName.toString().endsWith(".part") &&
                    it.fileName.toString() !in keep
            }
                .forEach { Files.deleteIfExists(it) }
        }
        for (file in section.files) {
            // REPLACE_EXISTING overwrites the installed file in place; the marker was already
            // deleted, so a crash here leaves no marker and the next run replaces.
            Files.move(partOf(file), dir.resolve(file.name), StandardCopyOption.REPLACE_EXISTING)
        }
        // Written only after every file matched — this tiny marker is the whole version record.
        Files.writeString(
            markerFile,
            Json.encodeToString(
                SeedMarker.serializer(),
                SeedMarker(section.version, dat?.sha256 ?: ""),
            ),
        )
    }

    /** Traversal guard: cache file names are a closed allowlist, not a path. */
    private fun validate() {
        // Range is 64 KiB to 64 MiB; chunk offsets are computed as index * chunkSize in Long, so
        // the upper bound keeps a single chunk buffer small enough for one ByteArray.
        require(section.chunkSize in 65536..(64 shl 20)) { "Bad cache chunk size ${section.chunkSize}" }
        for (file in section.files) {
            require(NAME.matches(file.name)) { "Bad cache file name: ${file.name}" }
            // Ceiling division: e.g. size 150000 with chunkSize 65536 gives 3 chunks (65536 +
            // 65536 + 18928). A zero-size file needs 0 chunks.
            val expected = ((file.size + section.chunkSize - 1) / section.chunkSize).toInt()
            require(file.chunks.size == expected) {
                "Cache file ${file.name}: ${file.chunks.size} chunks, expected $expected"
            }
        }
        require(dat != null && section.files.any { it.name == MASTER_INDEX }) {
            "The cache section has no $DAT / $MASTER_INDEX"
        }
    }

    private fun partOf(file: CacheFile): Path = dir.resolve(file.name + ".part")

    /** Length of chunk [index] of [file]: full chunks everywhere but the last. */
    private fun chunkLength(file: CacheFile, index: Int): Int =
        minOf(section.chunkSize.toLong(), file.size - index.toLong() * section.chunkSize).toInt()

    /** Is chunk [index] of [file] in [path] byte-identical to the manifest? Any read
     *  failure (short file, missing file) counts as no. */
    private fun chunkMatches(path: Path, file: CacheFile, index: Int): Boolean = runCatching {
        sha256(readChunk(path, index.toLong() * section.chunkSize, chunkLength(file, index)))
            .equals(file.chunks[index], true)
    }.getOrDefault(false)

    /** Checks chunk [index] through the open handle that is being written. */
    private fun chunkMatchesOpen(raf: RandomAccessFile, file: CacheFile, index: Int): Boolean {
        val length = chunkLength(file, index)
        if (raf.length() < index.toLong() * section.chunkSize + length) return false
        val buf = ByteArray(length)
        raf.seek(index.toLong() * section.chunkSize)
        raf.readFully(buf)
        return sha256(buf).equals(file.chunks[index], true)
    }

    /** Reads exactly [length] bytes at [offset]; a short file throws instead of yielding
     *  wrong bytes. */
    private fun readChunk(path: Path, offset: Long, length: Int): ByteArray =
        Files.newByteChannel(path).use { ch ->
            if (offset + length > ch.size()) throw IOException("short file")
            ch.position(offset)
            // Heap buffer, so array() is backed.
            val buf = ByteBuffer.allocate(length)
            // A read returning -1 before the buffer fills means the file shrank after the size
            // check.
            while (buf.hasRemaining()) if (ch.read(buf) < 0) throw IOException("short file")
            buf.array()
        }

    private fun download(sha256: String, length: Int): ByteArray {
        // Three attempts so a single failed request doesn't abort the whole download.
        // Every attempt is hash-checked, so retrying a truncated stream is safe.
        var lastError: Exception? = null
        repeat(3) {
            try {
                // Chunks are content-addressed: the URL is the base URL plus the expected hash,
                // with trailing slashes trimmed to avoid a double slash.
                val url = "${section.baseUrl.trimEnd('/')}/$sha256"
                val resp = http.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
                if (resp.statusCode() != 200) error("Download failed (${resp.statusCode()}): cache chunk $sha256")
                val bytes = resp.body()
                // Verify before the bytes ever reach the file.
                if (bytes.size != length || !sha256(bytes).equals(sha256, true))
                    error("Download damaged (hash mismatch): cache chunk $sha256")
                // Returns from download on the first good attempt; the remaining repeat iterations
                // are skipped.
                return bytes
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Rethrows the last attempt's error as the cause, so the reported message describes the
        // final failure.
        throw IOException(lastError?.message ?: "cache download failed", lastError)
    }

    companion object {
        const val DAT = "main_file_cache.dat2"
        const val MASTER_INDEX = "main_file_cache.idx255"
        const val MARKER = "ixsaza-seed.json"
        private val NAME = Regex("main_file_cache\\.(dat2|idx\\d{1,3})")

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
