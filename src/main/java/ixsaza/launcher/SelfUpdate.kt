package ixsaza.launcher

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream

/**
 * Applies a Launcher update in place.
 *
 * `install-dir\IxsaZa.exe` cannot overwrite itself while it is running (Windows keeps the EXE locked). So
 * a batch file is created that waits for the process to exit, replaces the folder, and starts the new
 * version. The batch script is started via `wscript` and `Run "...",0` — a hidden window with no black
 * launch-window flicker and no console. Once the current process exits, the EXE is free to be replaced.
 *
 * The Launcher zip has `IxsaZa\IxsaZa.exe` inside, so the replacement folder is the first top-level
 * entry of the extracted zip that contains `IxsaZa.exe`.
 *
 * Can only be used for an installed EXE (`jpackage.app-path` set).
 */
class SelfUpdate(private val dataDir: Path) {

    /** Install directory (the folder `IxsaZa.exe` runs from). null if not running as an exe. */
    val installDir: Path? =
        System.getProperty("jpackage.app-path")?.let { Path.of(it).parent }

    /** Whether this running exe can perform a self-update (at a .zip URL, with a newer version). */
    fun canUpdate(manifest: Manifest): Boolean = whyNot(manifest) == null

    /** Reason why the Launcher can't update itself; null if it can. */
    fun whyNot(manifest: Manifest): String? = when {
        installDir == null -> "not running as the packaged exe (no jpackage.app-path)"
        !isZip(manifest.launcherUrl) -> "launcherUrl is not a .zip: ${manifest.launcherUrl}"
        manifest.launcherSha256.isBlank() -> "the manifest has no launcherSha256"
        // The check passes only when the running version is strictly older than launcherVersion,
        // so an equal version reports up to date.
        !Updater.isOlder(Updater.LAUNCHER_VERSION, manifest.launcherVersion) ->
            "already up to date (${Updater.LAUNCHER_VERSION})"
        else -> null
    }

    /**
     * Downloads and verifies the new version, then stages the swap. The caller must quit the app immediately
     * after this call → the batch process then replaces the folder.
     */
    fun stage(manifest: Manifest) {
        val install = checkNotNull(installDir)
        val work = dataDir.resolve("update")
        // A leftover update folder from an earlier run is wiped first, so stale extracted files
        // cannot be picked up as newDir.
        if (work.exists()) work.toFile().deleteRecursively()
        work.createDirectories()

        val zip = work.resolve("launcher.zip")
        val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val resp = http.send(HttpRequest.newBuilder(URI.create(manifest.launcherUrl)).build(), BodyHandlers.ofFile(zip))
        check(resp.statusCode() == 200) { "Launcher download failed (${resp.statusCode()})" }
        // The zip is hashed on disk after the download, and the comparison ignores case, so an
        // upper- or lower-case hex launcherSha256 both match.
        check(Updater.sha256(zip).equals(manifest.launcherSha256, ignoreCase = true)) { "Launcher download damaged (hash mismatch)" }

        val extract = work.resolve("new")
        ZipInputStream(zip.inputStream()).use { zin ->
            generateSequence { zin.nextEntry }.forEach { e ->
                val name = e.name.replace('\\', '/')
                // Normalizing before the startsWith check folds any ".." segments, so an entry
                // like "../x" lands outside extract and is rejected instead of written.
                val out = extract.resolve(name).normalize()
                require(out.startsWith(extract)) { "Bad path in launcher zip: ${e.name}" }
                // Entries ending in "/" are directories. Files.copy reads only the current entry
                // from zin and fails if out already exists, so a duplicate entry aborts the stage.
                if (name.endsWith("/")) out.createDirectories() else { out.parent.createDirectories(); Files.copy(zin, out) }
            }
        }

        // find the extracted folder (containing IxsaZa.exe).
        val newDir = Files.list(extract).use { it.filter { d -> d.resolve("IxsaZa.exe").exists() }.findFirst().orElse(null) }
            ?: error("No IxsaZa.exe in the launcher zip")

        // The batch loops once a second until tasklist no longer lists this PID, so robocopy only
        // runs after the exe lock is released.
        val pid = ProcessHandle.current().pid()
        val bat = work.resolve("swap.cmd")
        Files.writeString(bat, """
            @echo off
            :wait
            tasklist /fi "PID eq $pid" | find "$pid" >nul && (timeout /t 1 /nobreak >nul & goto wait)
            robocopy "$newDir" "$install" /E /R:5 /W:1 /NFL /NDL /NJH /NJS >nul
            start "" "$install\IxsaZa.exe"
        """.trimIndent().replace("\n", "\r\n"))

        // launch with no window/no console: WScript.Shell.Run(cmd, 0 = hidden, False = don't wait).
        val vbs = work.resolve("swap.vbs")
        // VBScript escapes a quote by doubling it, so the bat path reaches cmd /c wrapped in
        // quotes and survives spaces in dataDir.
        Files.writeString(vbs, "CreateObject(\"WScript.Shell\").Run \"cmd /c \"\"\" & \"$bat\" & \"\"\"\", 0, False\r\n")
        // "//B" runs wscript in batch mode, which suppresses script error and prompt dialogs.
        ProcessBuilder("wscript.exe", "//B", "//Nologo", vbs.toString()).start()
    }

    companion object {
        fun isZip(url: String): Boolean {
            // If the URL cannot be parsed as a URI, the query and fragment are cut by hand, so
            // "a.zip?x=1" still counts as a zip.
            val p = runCatching { URI(url).path }.getOrNull() ?: url.substringBefore('?').substringBefore('#')
            return p.endsWith(".zip", ignoreCase = true)
        }
    }
}
