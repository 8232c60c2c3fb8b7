/*
 * Checks that LauncherConfig.load merges a launcher.properties in the working folder with one in
 * the per-user data folder under user.home, and that a key in both takes its value from the
 * per-user file. It also checks that set and save keep a changed memory.mb, which comes back after
 * the working-folder file is deleted.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class LauncherConfigTest {
    @Test
    fun `per-user settings win over the working folder's, and a saved memory is read back`(@TempDir home: Path) {
        val oldHome = System.getProperty("user.home")
        // A relative path, so it lands in the process's working folder, and the finally deletes
        // it.
        val local = Path.of("launcher.properties")
        System.setProperty("user.home", home.toString())
        try {
            Files.writeString(local, "website.url=https://site.example/\nmemory.mb=2048\napi.url=https://api.example/v1/\n")
            val data = home.resolve("AppData/Local/IxsaZa")
            Files.createDirectories(data)
            Files.writeString(data.resolve("launcher.properties"), "memory.mb=8192\n")
            val config = LauncherConfig.load()
            assertEquals(data, config.dataDir)
            assertEquals(data.resolve("client"), config.clientDir)
            // The trailing slash is dropped from the API URL but kept on the website URL.
            assertEquals(listOf("https://site.example/", "https://api.example/v1"), listOf(config.websiteUrl, config.apiUrl))
            assertEquals(8192, config.memoryMb)

            config.set("memory.mb", "6144")
            config.save()
            // With the local file gone, the value read back next must come from what save wrote.
            Files.delete(local)
            val again = LauncherConfig.load()
            assertEquals(6144 to "https://site.example/", again.memoryMb to again.websiteUrl)
        } finally {
            Files.deleteIfExists(local)
            System.setProperty("user.home", oldHome)
        }
    }
}
