// Stand-in for the IxsaZa game client, delivered as client.jar by the update server stand-in.
// It does what the launcher expects of the real one: takes its tokens from the launcher's
// relogin endpoint, logs in on the game server, creates a character, switches worlds and logs
// in again. Closing its window ends the process.
package ixsaza.stubs

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Executors
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

fun main() {
    SwingUtilities.invokeLater { GameClient().show() }
}

class GameClient {
    private val port = System.getProperty("ixsaza.relogin.port")
    private val key = System.getProperty("ixsaza.relogin.key")
    private val server = System.getProperty("ixsaza.server")
    private val http = HttpClient.newHttpClient()
    private val work = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val frame = JFrame(System.getProperty("ixsaza.character") ?: "New character")
    private val log = JTextArea(18, 64).apply { isEditable = false }
    private val worlds = JComboBox<String>()
    private var connection: Socket? = null

    fun show() {
        val name = JTextField(12)
        val create = JButton("Create").apply { addActionListener { later { create(name.text) } } }
        val switch = JButton("Switch").apply { addActionListener { val i = worlds.selectedIndex; later { switch(i) } } }
        val again = JButton("Log in again").apply { addActionListener { later { token()?.let(::login) } } }
        if (System.getProperty("ixsaza.character") == null) frame.add(JPanel(FlowLayout()).apply { add(name); add(create) }, BorderLayout.NORTH)
        frame.add(JScrollPane(log), BorderLayout.CENTER)
        frame.add(JPanel(FlowLayout()).apply { add(worlds); add(switch); add(again) }, BorderLayout.SOUTH)
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        frame.pack()
        frame.isVisible = true
        later {
            say("Relogin endpoint on port $port, game server $server")
            val first = if (System.getProperty("ixsaza.character") != null) token() else null
            status()
            first?.let(::login)
        }
    }

    private fun later(block: () -> Unit) = work.execute { runCatching(block).onFailure { say("Failed: $it") } }

    private fun say(text: String) = SwingUtilities.invokeLater { log.append(text + "\n") }

    private fun call(method: String, path: String, body: String = ""): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port$path")).header("X-Relogin-Key", key)
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    private fun status() {
        val lines = call("GET", "/status").body().lines()
        say("Status:\n" + lines.joinToString("\n"))
        val values = lines.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val names = (0 until (values["worlds"]?.toIntOrNull() ?: 0)).map { values["world.$it"].orEmpty() }
        SwingUtilities.invokeLater {
            worlds.removeAllItems()
            names.forEach(worlds::addItem)
            values["world"]?.toIntOrNull()?.takeIf { it in names.indices }?.let { worlds.selectedIndex = it }
        }
    }

    private fun token(): String? {
        val r = call("POST", "/token")
        if (r.statusCode() == 200) return r.body()
        say("Token refused (${r.statusCode()})")
        return null
    }

    private fun login(token: String) {
        connection?.close()
        val socket = Socket(server.substringBeforeLast(':'), server.substringAfterLast(':').toInt())
        socket.getOutputStream().write("LOGIN $token\n".toByteArray())
        val answer = socket.getInputStream().bufferedReader().readLine() ?: "(no answer)"
        say("Game server: $answer")
        if (answer.startsWith("OK")) connection = socket else socket.close()
    }

    private fun create(name: String) {
        val r = call("POST", "/create", name)
        if (r.statusCode() != 200) return say("Create refused (${r.statusCode()}): ${r.body()}")
        val (username, token) = r.body().lines()
        SwingUtilities.invokeLater { frame.title = username }
        say("Created $username")
        login(token)
    }

    private fun switch(index: Int) {
        val r = call("POST", "/world", index.toString())
        if (r.statusCode() != 200) return say("Switch refused (${r.statusCode()}): ${r.body()}")
        say("Switched to world $index")
        token()?.let(::login)
        status()
    }
}
