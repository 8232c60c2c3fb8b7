/*
 * Fetches the roadmap JSON, checks it and keeps the last valid text in dataDir as an offline
 * fallback. load runs the given fetch and parses the result. If that works, it writes the raw text
 * to the cache file and returns the fresh roadmap. If fetching or parsing throws, it returns the
 * cached roadmap, or null when the cache is missing or invalid.
 */
package ixsaza.launcher

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object RoadmapSource {

    /**
     * Extra JSON keys are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Парсит roadmap.json; невалидный (битый JSON или пустой areas) — ошибка, не пусто. */
    fun parse(text: String): Roadmap {
        val roadmap = json.decodeFromString<Roadmap>(text)
        require(roadmap.areas.isNotEmpty()) { "roadmap without areas" }
        return roadmap
    }

    private fun cacheFile(dataDir: Path): Path = dataDir.resolve("roadmap.json")

    /** Кэш последней успешной загрузки (оффлайн-режим) или null. */
    fun cached(dataDir: Path): Roadmap? =
        runCatching { parse(Files.readString(cacheFile(dataDir))) }.getOrNull()

    /**
     * Загрузка с фолбэком кэш → null. [fetch] возвращает JSON-текст или бросает исключение
     * (сеть недоступна / 404).
     */
    fun load(dataDir: Path, fetch: () -> String): RoadmapResult? {
        // The text is kept with the parsed roadmap so the cache stores exactly what was received;
        // any exception from fetch or parse gives null.
        val fresh = runCatching { val text = fetch(); parse(text) to text }.getOrNull()
        if (fresh != null) {
            // Failures while writing the cache are ignored, so the fresh roadmap is still
            // returned.
            runCatching {
                Files.createDirectories(dataDir)
                // The file is written under a temporary name and then moved, so the cache file is
                // replaced only after the whole text is written.
                val tmp = Files.createTempFile(dataDir, "roadmap", ".tmp")
                Files.writeString(tmp, fresh.second)
                Files.move(tmp, cacheFile(dataDir), StandardCopyOption.REPLACE_EXISTING)
            }
            return RoadmapResult(fresh.first, fromCache = false)
        }
        val cached = cached(dataDir)
        return if (cached != null) RoadmapResult(cached, fromCache = true) else null
    }

    /** Загружает файл [file] с сайта [websiteUrl]; ответ не 200 — ошибка. */
    fun fetchText(websiteUrl: String, file: String): String {
        val http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        // Trimming slashes means a base ending in "/" still gets exactly one slash before the file
        // name.
        val request = HttpRequest.newBuilder(URI.create(websiteUrl.trimEnd('/') + "/" + file))
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200, including other 2xx codes, throws IllegalStateException,
        // which load treats as a failed fetch.
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
        return response.body()
    }

    fun loadFromWebsite(dataDir: Path, websiteUrl: String): RoadmapResult? =
        load(dataDir) { fetchText(websiteUrl, "roadmap.json") }
}
