package ixsaza.launcher

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import kotlin.test.fail

/** An HTTP server on localhost answering each path prefix with its handler. */
fun httpServer(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Contexts match by path prefix, the longest winning; use closes each exchange after its
        // handler, completing the response.
        routes.forEach { (path, handler) -> createContext(path) { ex -> ex.use { handler(it) } } }
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.send(status: Int, body: ByteArray) {
    // -1 tells HttpExchange there is no body; 0 would mean a chunked body of unknown length.
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

fun HttpExchange.send(status: Int, body: String) = send(status, body.toByteArray())

fun HttpExchange.body(): String = requestBody.readBytes().decodeToString()

/** The JavaFX toolkit, started once for all tests. */
object Fx {
    init {
        // startup throws if the toolkit is already up, which runCatching ignores; without implicit
        // exit off, closing a test's last window would end the toolkit.
        runCatching { Platform.startup {} }
        Platform.setImplicitExit(false)
    }

    fun <T> run(block: () -> T): T {
        // Already on the JavaFX thread, waiting on runLater would deadlock, so the block runs
        // directly.
        if (Platform.isFxApplicationThread()) return block()
        val result = CompletableFuture<T>()
        // A failure in the block comes back from get wrapped in ExecutionException; a block taking
        // over 10 s times out.
        Platform.runLater { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(10, TimeUnit.SECONDS)
    }

    /** Waits until [condition], checked on the JavaFX thread, holds. */
    fun await(what: String, seconds: Int = 15, condition: () -> Boolean) {
        // Polls every 50 ms until the deadline.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (run(condition)) return
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
    }
}

/** A client folder whose `jre/bin/java` notes its arguments in `args` and runs until `stop` exists. */
fun fakeClient(client: Path, worlds: String) {
    Files.createDirectories(client.resolve("jre/bin"))
    Files.writeString(client.resolve("worlds.txt"), worlds)
    val java = client.resolve("jre/bin/java")
    // The script works from the client folder, writes args through a temp file and mv so a reader
    // never sees a partial file, and deletes stop when done, which stopClient waits for.
    Files.writeString(java, "#!/bin/sh\ncd \"\$(dirname \"\$0\")/../..\"\nprintf '%s\\n' \"\$@\" > args.tmp && mv args.tmp args\n" +
        "while [ ! -f stop ]; do sleep 0.05; done\nrm stop args\n")
    // POSIX permissions are needed to make the script runnable, so this helper only works on POSIX
    // file systems.
    Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"))
}

/** Tells the fake client in [client] to stop and waits until it has, so it never outlives its folder. */
fun stopClient(client: Path) {
    Files.createFile(client.resolve("stop"))
    // 200 tries of 50 ms give the client 10 s.
    repeat(200) { if (!Files.exists(client.resolve("stop"))) return; Thread.sleep(50) }
    error("the client did not stop")
}

/** The fake client's arguments, once it has started. */
fun clientArgs(client: Path): List<String> {
    val file = client.resolve("args")
    // Same 10 s limit as stopClient.
    repeat(200) { if (Files.exists(file)) return Files.readAllLines(file); Thread.sleep(50) }
    error("the client did not start")
}

/** Calls the relogin endpoint named in a client's [args] as the client does; answers status and body. */
fun relogin(args: List<String>, method: String, path: String, body: String = ""): Pair<Int, String> {
    // first throws if the argument is absent; the value is everything after the first '='.
    val port = args.first { it.startsWith("-Dixsaza.relogin.port=") }.substringAfter('=')
    val key = args.first { it.startsWith("-Dixsaza.relogin.key=") }.substringAfter('=')
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port$path")).header("X-Relogin-Key", key)
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).let { it.statusCode() to it.body() }
}

/** This node and everything below it, as laid out now. */
fun Node.descendants(): List<Node> =
    generateSequence(listOf(this)) { level -> level.flatMap { (it as? Parent)?.childrenUnmodifiable.orEmpty() }.ifEmpty { null } }
        .flatten().toList()

/** The visible control below [root] that shows [text]. */
fun labeled(root: Node, text: String): Labeled =
    root.descendants().filterIsInstance<Labeled>().first { it.isVisible && it.text == text }
