/*
 * Serves site JSON from a local HTTP server and checks RoadmapSource, SiteNews and WhatsNew for
 * parsing, caching and failure handling, plus the pure helpers notesView and shortLine. Several
 * payloads carry unknown keys, which must be ignored.
 */
package ixsaza.launcher

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SiteContentTest {
    @TempDir lateinit var dir: Path

    /**
     * The key "x" is unknown and must not stop parsing.
     */
    private val roadmap = """{"updated":"today","areas":[{"id":"q","title":"Quests","percent":40}],"x":1}"""

    @Test
    fun `the roadmap is cached, and its last good copy serves when the website fails`() {
        var body = roadmap
        val site = httpServer("/roadmap.json" to { ex -> ex.send(200, body) })
        // The base is given with a trailing slash here and without one below, so both forms must
        // work.
        val fresh = RoadmapSource.loadFromWebsite(dir, site.url + "/")!!
        assertEquals("Quests" to false, fresh.roadmap.areaTitle("q") to fresh.fromCache)
        // The raw body is saved verbatim as roadmap.json in dir.
        assertEquals(roadmap, Files.readString(dir.resolve("roadmap.json")))

        // Broken JSON and a roadmap with no areas are both rejected, and the saved copy is served
        // with fromCache set.
        for (invalid in listOf("{", """{"areas":[]}""")) {
            body = invalid
            val kept = RoadmapSource.loadFromWebsite(dir, site.url)!!
            assertEquals(fresh.roadmap to true, kept.roadmap to kept.fromCache)
        }
        site.stop(0)
        assertTrue(RoadmapSource.loadFromWebsite(dir, site.url)!!.fromCache)
        assertEquals(roadmap, Files.readString(dir.resolve("roadmap.json")))
        // With no cache folder and the server down, the result is null.
        assertNull(RoadmapSource.loadFromWebsite(dir.resolve("empty"), site.url))
    }

    @Test
    fun `news and release notes come from the website, and fail soft`() {
        val site = httpServer(
            "/news.json" to { ex -> ex.send(200, """{"items":[{"title":"A","url":"news/a.html","more":1},{"title":" "},{"title":"B"}]}""") },
            "/whatsnew.json" to { ex -> ex.send(200, """[{"date":"d1","groups":[{"name":"G","items":["x"]}],"other":true}]""") })
        assertEquals(listOf("A", "B"), SiteNews.fetch(site.url)!!.map { it.title })
        assertEquals(listOf("A"), SiteNews.fetch(site.url, limit = 1)!!.map { it.title })
        assertEquals(listOf(WhatsNewRelease("d1", groups = listOf(WhatsNewGroup("G", listOf("x"))))), WhatsNew.fetch(site.url))
        site.stop(0)
        assertNull(SiteNews.fetch(site.url))
        // Offline, SiteNews gives null while WhatsNew gives an empty list.
        assertEquals(emptyList(), WhatsNew.fetch(site.url))

        // Joins a relative path to the base with one slash, keeps absolute URLs as they are, and
        // turns blank input into an empty string.
        assertEquals("https://site.example/news/a.png", SiteNews.absolute("https://site.example/", "news/a.png"))
        assertEquals("https://cdn.example/b.png", SiteNews.absolute("https://site.example", "https://cdn.example/b.png"))
        assertEquals("", SiteNews.absolute("https://site.example", " "))
    }

    @Test
    fun `release notes keep to their budget and count what they hide`() {
        val release = WhatsNewRelease(url = "notes.html", groups = listOf(
            WhatsNewGroup("A", listOf("a1", " ", "a2")), WhatsNewGroup("B", listOf("b1", "b2")), WhatsNewGroup("C", listOf("c1"))))
        // Blank items are dropped before counting; with a budget of 3, A keeps a1 and a2 and B
        // keeps b1, so b2 and c1 make hidden 2.
        val view = release.notesView(maxItems = 3)
        assertEquals(listOf(WhatsNewGroup("A", listOf("a1", "a2")), WhatsNewGroup("B", listOf("b1"))), view.groups)
        assertEquals(2 to "notes.html", view.hidden to view.url)

        val player = release.copy(player = listOf(WhatsNewGroup("P", listOf("p1", "", "p2")), WhatsNewGroup("E", emptyList())))
        // When player groups exist they are shown instead, with blanks and empty groups dropped;
        // here they are not cut by the budget of 1, and hidden stays 0.
        assertEquals(listOf(WhatsNewGroup("P", listOf("p1", "p2"))) to 0, player.notesView(1).let { it.groups to it.hidden })
    }

    @Test
    fun `shortLine cuts at a sentence, else a word, else hard`() {
        // Runs of whitespace, newlines included, collapse to single spaces.
        assertEquals("a b", shortLine("  a \n  b "))
        val sentence = "x".repeat(70) + ". " + "y".repeat(200)
        // A sentence ending at character 71 is kept whole, cut just after its period.
        assertEquals("x".repeat(70) + ".", shortLine(sentence))
        val words = "word ".repeat(50)
        // Fifty five-letter words run to 250 characters; the cut keeps 38 words, 190 characters
        // trimmed to 189, and adds "...".
        assertEquals("word ".repeat(38).trimEnd() + "...", shortLine(words))
        // With no space to cut at, the text is cut hard at 190 characters.
        assertEquals("z".repeat(190) + "...", shortLine("z".repeat(300)))
        assertFalse(shortLine("short, fine").endsWith("..."))
    }
}
