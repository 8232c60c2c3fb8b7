package ixsaza.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts the game client from the client folder. The client connects through the relay on the
 * local game port, so a world switch only retargets the relay, and it takes its login tokens
 * from a [ReloginServer], never from the command line.
 */
class GameStarter(private val clientDir: Path, private val dataDir: Path) {

    /** The worlds in the client folder's `worlds.txt`; none when there is no file. */
    fun worldEntries(): List<WorldEntry> {
        val file = clientDir.resolve("worlds.txt")
        return if (Files.isRegularFile(file)) Worlds.parse(Files.readString(file)) else emptyList()
    }

    /** The lower-cased names in `world-whitelist.txt`, one a line; none when there is no file. */
    fun worldWhitelist(): Set<String> {
        val file = clientDir.resolve("world-whitelist.txt")
        if (!Files.isRegularFile(file)) return emptySet()
        // Trimmed and lower-cased, so " Owner " matches "owner"; blank lines are dropped.
        return Files.readAllLines(file).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Starts the client as [username], or in create mode when it is null, in [world] or else the
     * first world. [firstToken] is handed to the client's first token fetch; later fetches get a
     * fresh token for the world it is on. The relay and the relogin endpoint close when the
     * client exits.
     */
    fun start(
        username: String?,
        firstToken: String?,
        memoryMb: Int,
        issueToken: () -> String,
        selectLine: String = "",
        tokenForWorld: (WorldEntry) -> String,
        world: WorldEntry? = null,
        createCharacter: ((String) -> ReloginServer.CreatedCharacter)? = null,
    ): Process {
        val worlds = worldEntries()
        // An explicit world wins, else the first listed; an empty worlds.txt fails here with
        // IllegalStateException, before any relay or endpoint opens.
        var current = world ?: worlds.firstOrNull() ?: error("No worlds in ${clientDir.resolve("worlds.txt")}")
        // Null when the game port is taken: the client then connects to the world itself.
        val forwarder = PortForwarder.start("127.0.0.1", GAME_PORT, current.host, GAME_PORT)
        // As in the lobby, the account name LauncherApp keeps in the data folder unlocks whitelist worlds too.
        val account = runCatching { Files.readString(dataDir.resolve("account-name")).trim() }.getOrNull()
        // Both the saved account name and the character name may unlock a whitelist world; either
        // may be null.
        val picker = WorldSelect.visibleFor(worlds, listOf(account, username), worldWhitelist())
        val relogin = ReloginServer(
            createCharacter = createCharacter,
            firstToken = firstToken,
            status = { LauncherStatus.lines(selectLine) + LauncherStatus.worldLines(picker, picker.indexOf(current)) },
            selectWorld = { i ->
                // Without the relay the client stays on the world it connected to, so nothing switches.
                val w = if (forwarder != null) picker.getOrNull(i) else null
                if (w != null) {
                    // The world is probed before the relay moves, so an unreachable world leaves
                    // the relay and current as they were.
                    WorldProbe.problem(w, GAME_PORT)?.let { throw ReloginServer.WorldUnavailable(it) }
                    forwarder?.target(w.host)
                    // Set only after the relay points at w, so the next token is issued for the
                    // world the client now reaches.
                    current = w
                    LauncherLog.log("Game: switched to ${w.name}")
                }
                w != null
            },
            issueToken = { current.let { w -> if (w.api != null) tokenForWorld(w) else issueToken() } },
        )
        // The client's address: the local relay, or the world host itself when the relay could not
        // bind.
        val server = if (forwarder != null) "127.0.0.1:$GAME_PORT" else "${current.host}:$GAME_PORT"
        val exe = if (File.separatorChar == '\\') "java.exe" else "java"
        // A bundled jre in the client folder is preferred; otherwise the JVM running the launcher
        // starts the client.
        val java = clientDir.resolve("jre").resolve("bin").resolve(exe).takeIf { Files.isRegularFile(it) }
            ?: Path.of(System.getProperty("java.home"), "bin", exe)
        val command = listOf(
            java.toString(),
            "-Xmx${memoryMb}m",
            "-Duser.home=${dataDir.resolve("runelite-home")}",
            "-Dixsaza.relogin.port=${relogin.port}",
            "-Dixsaza.relogin.key=${relogin.key}",
            "-Dixsaza.server=$server",
        ) + listOfNotNull(username?.let { "-Dixsaza.character=$it" }) +
            listOf("-jar", clientDir.resolve("client.jar").toString())
        // Output and errors share one log, appended to across runs.
        val log = dataDir.resolve("logs").also { Files.createDirectories(it) }.resolve("client.log")
        val process = try {
            ProcessBuilder(command).directory(clientDir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start()
        } catch (e: Exception) {
            // onExit is never registered when the start fails, so both are closed here before
            // rethrowing.
            relogin.close()
            forwarder?.close()
            throw e
        }
        LauncherLog.log("Game: started ${username ?: "a new character"} in ${current.name} " +
            (if (forwarder != null) "through the relay" else "straight to ${current.host} (relay port taken)"))
        // Closing both on exit frees the relay port and the relogin port for the next start.
        process.onExit().thenRun {
            relogin.close()
            forwarder?.close()
            LauncherLog.log("Game: client exited (${process.exitValue()})")
        }
        return process
    }

    companion object {
        /** The game server's port, the one LauncherApp probes. */
        const val GAME_PORT = 43594
    }
}
