/*
 * Loads bundled rule lines and starts the JavaFX launcher.
 */
package ixsaza.launcher

import javafx.application.Application

/**
 * Lines are trimmed and blank ones dropped; the built-in list applies when the resource is
 * missing, unreadable or yields no lines.
 */
val RULES: List<String> =
  runCatching {
    LauncherApp::class.java.getResourceAsStream("/ixsaza/launcher/rules.txt")
      ?.use { it.readBytes().decodeToString() }
      ?.lines()
      ?.map { it.trim() }
      ?.filter { it.isNotEmpty() }
  }.getOrNull()
    ?.takeIf { it.isNotEmpty() }
    ?: listOf(
      "No macros, autoclickers, bots or other automation.",
      "See the rules on the website: launcher.example/rules.html",
    )

// Entry point: hands off to JavaFX with [LauncherApp].
fun main(args: Array<String>) {
  Application.launch(LauncherApp::class.java, *args)
}
