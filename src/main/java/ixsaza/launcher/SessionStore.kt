package ixsaza.launcher

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path

/**
 * The session, encrypted with Windows DPAPI via JNA Crypt32.
 */
object SessionStore {
    /** Protects [session] with DPAPI and writes it to [file] (file I/O via java.nio). */
    fun save(file: Path, session: String) {
        Files.createDirectories(file.parent)
        // DPAPI output is tied to the current Windows user, so another account cannot load the
        // file.
        Files.write(file, Crypt32Util.cryptProtectData(session.toByteArray(Charsets.UTF_8)))
    }

    /** Reads + unprotects the session from [file], or null if missing/unreadable (a corrupt file is deleted). */
    fun load(file: Path): String? {
        if (!Files.isRegularFile(file)) return null
        return try {
            val plain = Crypt32Util.cryptUnprotectData(Files.readAllBytes(file))
            // A decrypted session that is empty or whitespace-only is treated as absent.
            String(plain, Charsets.UTF_8).trim().ifEmpty { null }
        } catch (e: Exception) {
            // Any decrypt failure, such as a file from another user or machine, deletes the file
            // so later loads return null without retrying.
            Files.deleteIfExists(file)
            null
        }
    }
}
