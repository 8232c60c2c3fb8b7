/*
 * Keeps one world id per account in a properties file: each call reloads the file, and save
 * rewrites the whole file with one key changed, silently ignoring any failure.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Remembers each account's chosen world on disk, keyed by the trimmed, lower-cased login name.
 * Stored as `world-choice.properties` in [dir].
 */
class WorldChoiceStore(private val dir: Path) {
    private val file get() = dir.resolve("world-choice.properties")

    /**
     * Returns null when the file or key is missing, the value is not an integer, or reading fails.
     */
    fun load(account: String): Int? = runCatching {
        val p = Properties()
        if (Files.isRegularFile(file)) Files.newInputStream(file).use { p.load(it) }
        p.getProperty(key(account))?.trim()?.toIntOrNull()
    }.getOrNull()

    fun save(account: String, worldId: Int) {
        runCatching {
            val p = Properties()
            if (Files.isRegularFile(file)) Files.newInputStream(file).use { p.load(it) }
            p.setProperty(key(account), worldId.toString())
            // Needed so the first save still works before dir exists.
            Files.createDirectories(dir)
            Files.newOutputStream(file).use { p.store(it, "Chosen world per account") }
        }
    }

    /**
     * " Bob " and "bob" map to the same key.
     */
    private fun key(account: String) = account.trim().lowercase()
}
