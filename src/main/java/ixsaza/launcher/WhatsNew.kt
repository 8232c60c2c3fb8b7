package ixsaza.launcher

import kotlinx.serialization.json.Json

internal const val NOTES_MAX_ITEMS = 14

internal const val NOTES_MAX_LINE = 190

internal fun WhatsNewRelease.teaser(news: List<SiteNewsItem>): UpdateTeaser {
    // Prefer the article matching both update and date, then any article for the update
    val article = news.firstOrNull { update.isNotBlank() && it.update == update && it.date == date }
        ?: news.firstOrNull { update.isNotBlank() && it.update == update }
    // A label equal to the update name adds nothing, so the title falls back to empty.
    val title = article?.title?.takeIf { it.isNotBlank() }
        ?: label.takeIf { it != update }
        ?: ""
    val summary = article?.summary?.takeIf { it.isNotBlank() }
        ?: groups.flatMap { it.items }.filter { it.isNotBlank() }.take(2).joinToString(" ")
            .ifBlank { "Read the full update notes." }
    return UpdateTeaser(title, summary)
}

internal fun WhatsNewRelease.notesView(maxItems: Int = NOTES_MAX_ITEMS): ReleaseNotesView {
    // Player-facing notes, when present, are shown in full without an item budget
    if (player.any { it.items.isNotEmpty() }) {
        // Blank items are dropped and long ones shortened, but no item limit applies, so
        // hidden is always 0.
        val all = player.filter { it.items.isNotEmpty() }
            .map { it.copy(items = it.items.filter { i -> i.isNotBlank() }.map { i -> shortLine(i) }) }
        return ReleaseNotesView(all, hidden = 0, url = url)
    }
    var budget = maxItems
    val shown = ArrayList<WhatsNewGroup>()
    var total = 0
    for (group in groups) {
        val items = group.items.filter { it.isNotBlank() }
        total += items.size
        // Once earlier groups use up the budget, take(0) yields nothing, yet total still counts
        // these items, so they land in hidden.
        val take = items.take(budget.coerceAtLeast(0))
        budget -= take.size
        if (take.isNotEmpty()) shown.add(group.copy(items = take.map { shortLine(it) }))
    }
    val shownCount = shown.sumOf { it.items.size }
    return ReleaseNotesView(shown, hidden = total - shownCount, url = url)
}

internal fun shortLine(text: String, max: Int = NOTES_MAX_LINE): String {
    // Runs of whitespace, newlines included, collapse to one space before measuring against max.
    val t = text.trim().replace(Regex("\\s+"), " ")
    if (t.length <= max) return t
    val head = t.substring(0, max)
    // Cut at a sentence end, else at a word boundary, if it keeps at least 60 characters
    val end = head.lastIndexOf(". ")
    // Accept a sentence end only at index 60 or later; the cut keeps the full stop, so no ellipsis
    // is added.
    if (end >= 60) return head.substring(0, end + 1)
    val space = head.lastIndexOf(' ')
    val cut = if (space >= 60) head.substring(0, space) else head
    return cut.trimEnd(',', ';', ':', ' ') + "..."
}

/** Reads the site's whatsnew.json. */
object WhatsNew {
    private val json = Json { ignoreUnknownKeys = true }

    /** The releases on the website, newest first as the site lists them; empty on any error. */
    fun fetch(websiteUrl: String): List<WhatsNewRelease> = runCatching {
        json.decodeFromString<List<WhatsNewRelease>>(RoadmapSource.fetchText(websiteUrl, "whatsnew.json"))
    }.getOrDefault(emptyList())
}
