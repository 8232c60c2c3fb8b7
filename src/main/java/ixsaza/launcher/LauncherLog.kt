/*
 * Appends timestamped messages to logs/launcher.log under the data directory and echoes every
 * message to stderr. Until init sets the file, log only prints to stderr.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime

/** Append-only launcher log, mirrored to stderr; rotated once it grows past the cap. */
object LauncherLog {
    private const val CAP_BYTES = 512 * 1024L

    @Volatile
    private var file: Path? = null

    fun init(dataDir: Path) {
        val dir = dataDir.resolve("logs")
        runCatching { Files.createDirectories(dir) }
        val log = dir.resolve("launcher.log")
        runCatching {
            // A file over 512 KiB is moved aside to launcher-previous.log, replacing any older
            // copy. This happens only here, so the log can exceed the cap during a run.
            if (Files.exists(log) && Files.size(log) > CAP_BYTES) {
                Files.move(log, dir.resolve("launcher-previous.log"), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        file = log
    }

    @Synchronized
    fun log(message: String) {
        System.err.println(message)
        val target = file ?: return
        // Write failures are swallowed, so logging never throws.
        runCatching {
            Files.writeString(
                target,
                "${LocalDateTime.now()} $message\n",
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }
    }
}
