// Stand-in for the IxsaZa website: serves the files of one folder (news.json, roadmap.json,
// whatsnew.json, launcher/banners.json and its slides), with ETags and 304 for If-None-Match.
package ixsaza.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

class Website(port: Int, private val root: Path) {
    init {
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val file = root.resolve(ex.requestURI.path.trimStart('/')).normalize()
                if (!file.startsWith(root) || !Files.isRegularFile(file)) return@createContext ex.reply(404, "not found", "text/plain")
                val bytes = Files.readAllBytes(file)
                val etag = "\"" + sha256(bytes).take(16) + "\""
                ex.responseHeaders.set("ETag", etag)
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) return@createContext ex.reply(304, ByteArray(0))
                val type = when (file.fileName.toString().substringAfterLast('.')) {
                    "json" -> "application/json"; "png" -> "image/png"; else -> "application/octet-stream"
                }
                ex.reply(200, bytes, type)
            }
            start()
        }
    }
}
