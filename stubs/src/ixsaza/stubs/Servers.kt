// Starts every stand-in server of stubs/ on this machine: the account API (8099), World 2's own
// account API (8096), the update server (8098), the website (8097) and the game servers of
// World 1 (127.0.0.2:43594) and World 2 (127.0.0.3:43594). Run from the stubs/ folder.
package ixsaza.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

fun main() {
    fun properties(file: String) = Properties().apply { Files.newInputStream(Path.of(file)).use { load(it) } }
    val accounts = properties("accounts.properties")
    val open = AtomicInteger()
    val main = AccountApi(8099, accounts, open::get)
    val world2 = AccountApi(8096, accounts, open::get)
    val cache = Path.of(System.getProperty("cache.dir", "cache"))
    if (!Files.exists(cache)) {
        // A sample game cache, made once: a dat2 of three chunks and two indexes.
        Files.createDirectories(cache)
        val random = Random(7)
        mapOf("main_file_cache.dat2" to 150_000, "main_file_cache.idx0" to 600, "main_file_cache.idx255" to 48)
            .forEach { (name, size) -> Files.write(cache.resolve(name), ByteArray(size).also(random::nextBytes)) }
    }
    UpdateServer(8098, Path.of("client"), cache, properties("update.properties"))
    Website(8097, Path.of(System.getProperty("site.dir", "site")).toAbsolutePath().normalize())
    GameServer("127.0.0.2", 43594, main, open)
    GameServer("127.0.0.3", 43594, world2, open)
    println("Stand-in servers running; Ctrl+C stops them.")
}
