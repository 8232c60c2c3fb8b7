// Shared plumbing of the stand-in servers in stubs/ (not part of the launcher).
package ixsaza.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest

fun HttpExchange.reply(status: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
    close()
}

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") =
    reply(status, body.toByteArray(), type)

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
