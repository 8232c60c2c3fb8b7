/*
 * Holds launcher settings in one shared Properties object and supplies test- or production-variant
 * defaults for anything unset. load resolves the per-user data directory, then reads
 * launcher.properties from the working directory and afterwards from the data directory, so keys
 * in the latter override the former. Every getter reads the Properties on each access, so values
 * changed through set are visible at once. save writes the merged set, including keys that came
 * from the working-directory file, only to the data directory.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class LauncherConfig(private val props: Properties, val dataDir: Path) {

    /**
     * The trailing slash is trimmed, so a configured value of ".../v1/" yields ".../v1".
     */
    val apiUrl: String
        get() =
            props.getProperty(
                "api.url",
                if (TEST) "http://127.0.0.1:8099/api/launcher/v1" else "https://game.example/api/launcher/v1",
            )
                .trimEnd('/')

    val manifestUrl: String
        get() =
            props.getProperty(
                "manifest.url",
                if (TEST) "http://127.0.0.1:8098/manifest.json" else "https://game.example/launcher/manifest.json",
            )

    val websiteUrl: String
        get() = props.getProperty("website.url", "https://game.example/")

    val discordUrl: String get() = props.getProperty("discord.url", "https://discord.gg/example")

    val clientDir: Path
        get() = props.getProperty("client.dir")?.let { Path.of(it) }
            ?: dataDir.resolve("client")

    /**
     * A value that does not parse as an Int, such as "4g", falls back to 4096.
     */
    val memoryMb: Int
        get() = props.getProperty("memory.mb", "4096").toIntOrNull() ?: 4096

    fun set(key: String, value: String) {
        props.setProperty(key, value)
    }

    fun save() {
        Files.createDirectories(dataDir)
        Files.newOutputStream(dataDir.resolve(SETTINGS)).use {
            props.store(it, "IxsaZa launcher settings")
        }
    }

    companion object {
        private const val SETTINGS = "launcher.properties"
        /**
         * Read once when the companion is initialised, so changing the system property later has
         * no effect.
         */
        val TEST = System.getProperty("ixsaza.variant") == "test"
        val APP_NAME = if (TEST) "IxsaZa Test" else "IxsaZa"
        val ICON = if (TEST) "app-icon-test.png" else "app-icon.png"

        fun load(): LauncherConfig {
            // Without LOCALAPPDATA, this falls back to user.home/AppData/Local.
            val dataDir = (System.getenv("LOCALAPPDATA")?.let { Path.of(it) }
                ?: Path.of(System.getProperty("user.home"), "AppData", "Local"))
                .resolve(if (TEST) "IxsaZa-Test" else "IxsaZa")
                .also { Files.createDirectories(it) }

            val props = Properties()
            val sources = listOf(Path.of(SETTINGS), dataDir.resolve(SETTINGS))
            // Properties.load keeps earlier keys but overwrites duplicates, so the data-directory
            // file wins.
            for (source in sources) {
                if (Files.exists(source)) {
                    Files.newInputStream(source).use { props.load(it) }
                }
            }
            return LauncherConfig(props, dataDir)
        }
    }
}
