package ixsaza.launcher

import kotlinx.serialization.json.Json
import java.net.URI

/** Reads the site's news.json. */
object SiteNews {
    /**
     * Unknown keys are ignored, so extra fields in news.json do not fail the whole parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Pure: parse news.json and return its items (skipping blank titles). */
    fun parse(text: String): List<SiteNewsItem> =
        json.decodeFromString<SiteNewsFile>(text).items.filter { it.title.isNotBlank() }

    /** Fetch + parse the site news; null on any error (caller shows its own fallback message). */
    fun fetch(websiteUrl: String, limit: Int = 12): List<SiteNewsItem>? =
        runCatching { parse(RoadmapSource.fetchText(websiteUrl, "news.json")).take(limit) }.getOrNull()

    /** Resolve a site-relative asset ("news/foo.png") to an absolute URL, or "" for no image. */
    fun absolute(websiteUrl: String, path: String): String =
        if (path.isBlank()) ""
        else runCatching { URI.create(websiteUrl.trimEnd('/') + "/").resolve(path).toString() }.getOrDefault("")
}
