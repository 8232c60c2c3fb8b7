/*
 * Drives a real LobbyView on the JavaFX thread through a stub LobbyHost, then walks the scene
 * graph with descendants() and finds controls by their visible text. The stub records every link
 * it is asked to open in `opened` and every world pick in `chosen`. Each test fires buttons or
 * click handlers and compares those lists with the expected sequence. Tab switches are followed by
 * applyCss and layout so that visibility and click handlers match the new tab before any lookup.
 * The banner test fetches slides from a local HTTP server off the JavaFX thread and only then
 * steps a HeroBanner.
 */
package ixsaza.launcher

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import javafx.beans.property.SimpleStringProperty
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.image.WritableImage
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LobbyViewTest {
    /**
     * JUnit fills this with a fresh temporary folder for each test, and the stub host hands it out
     * as its data folder.
     */
    @TempDir lateinit var dir: Path
    /**
     * Links passed to host.open, in call order; the link tests compare the whole sequence, so
     * order matters.
     */
    private val opened = mutableListOf<String>()
    /**
     * World ids passed to chooseWorld; it stays empty while the picker only shows its initial
     * value.
     */
    private val chosen = mutableListOf<Int>()
    /**
     * Two worlds; the second has id 2, which is what chosenWorldId answers, so the picker starts
     * on it.
     */
    private val worlds = listOf(WorldEntry(1, "h1", "World 1", false), WorldEntry(2, "h2", "World 2", true))
    /**
     * Built lazily on the JavaFX thread through Fx.run, so the stage exists only once a test first
     * uses it.
     */
    private val stage by lazy { Fx.run { Stage() } }

    /**
     * Fixed answers for every query; only open and chooseWorld record anything, and every other
     * action does nothing.
     */
    private val host = object : LobbyHost {
        override val dataDir get() = dir
        // The base ends in a slash, and the link test expects each page joined to it with exactly
        // one slash.
        override val websiteUrl = "http://127.0.0.1:1/site/"
        override val discordUrl = "https://discord.example/x"
        // Starts at "4096", and the settings test checks that the memory box both shows this value
        // and writes back to it.
        override val memory = SimpleStringProperty("4096")
        override val status = Fx.run { Label() }
        override fun isRunning(name: String) = false
        override val isCreating = false
        override fun play(name: String?) {}
        override fun confirmDelete(name: String, onDeleted: (List<CharacterInfo>) -> Unit) {}
        override fun logout() {}
        override fun linkDiscord() {}
        override fun open(url: String) { opened += url }
        override fun visibleWorlds() = worlds
        // Makes worlds[1] the preselected entry in the owner's world picker.
        override fun chosenWorldId() = 2
        override fun chooseWorld(id: Int) { chosen += id }
    }

    /**
     * Uses the view's node as the scene root at 1100 by 680 and shows the stage, so layout and
     * visibility are real; the cast fails if the node is not a StackPane.
     */
    private fun lobby(): LobbyView = Fx.run {
        LobbyView(host).also { stage.scene = Scene(it.node as StackPane, 1100.0, 680.0); stage.show() }
    }

    /**
     * Runs on the JavaFX thread after every test so that no window outlives it.
     */
    @AfterTest
    fun close() = Fx.run { stage.close() }

    /**
     * Rank defaults to empty; passing "owner" is what makes the world picker appear.
     */
    private fun character(name: String, level: Int, rank: String = "") = CharacterInfo(name, rank, "normal", level, null)

    @Test
    fun `the selection survives a reload, and creating stops at ten characters`() = Fx.run {
        val view = lobby()
        // Takes the first ComboBox of CharacterInfo as the character box; the world picker test
        // tells the two boxes apart by their item type.
        val box = view.node.descendants().filterIsInstance<ComboBox<CharacterInfo>>().first()
        view.setCharacters(listOf(character("Low", 5), character("High", 90)))
        // With no earlier pick, the box settles on High, level 90, rather than the first entry,
        // Low.
        assertEquals("High", box.value.name)
        box.value = box.items[0]
        // The earlier pick, Low, comes back as LOW after the reload, so the name match ignores
        // case.
        view.setCharacters(listOf(character("high", 1), character("LOW", 2)))
        assertEquals("LOW", box.value.name)
        // Below ten characters, creating is allowed.
        assertFalse(labeled(view.node, "Create character").isDisabled)
        view.setCharacters((1..10).map { character("C$it", it) })
        // Shows the manage panel so that its Create button is visible; filtering on visibility
        // must leave exactly one match.
        view.showManageForTest()
        val create = view.node.descendants().filterIsInstance<Button>().filter { it.text == "Create character" && it.isVisible }
        assertEquals(1, create.size)
        assertTrue(create.single().isDisabled)
        // At ten characters the button is disabled, and its tooltip states the limit.
        assertEquals("You already have 10 characters.", create.single().tooltip.text)
    }

    @Test
    fun `the links open their pages`() = Fx.run {
        val view = lobby()
        // Fires the six header links in order; each must end up in host.open.
        listOf("Website", "Wiki", "Highscores", "Donate", "Rules", "Discord").forEach { (labeled(view.node, it) as ButtonBase).fire() }
        // A relative news link, which the view must join to the site base.
        view.setSiteNews(listOf(SiteNewsItem(title = "Winter", url = "news/winter.html")))
        view.setRoadmap(RoadmapResult(Roadmap(areas = listOf(RoadmapArea("q", "Quests"))), false))
        view.selectTab(LobbyTab.NEWS)
        stage.scene.root.applyCss(); stage.scene.root.layout()
        // The row's click handler is called with a null event, so it must not read anything from
        // the event.
        view.node.descendants().first { it.styleClass.contains("news-row") }.onMouseClicked.handle(null)
        view.selectTab(LobbyTab.ROADMAP)
        stage.scene.root.applyCss(); stage.scene.root.layout()
        (labeled(view.node, "Open full roadmap") as ButtonBase).fire()
        // The base with its trailing slash dropped; every expected page adds exactly one slash,
        // and the chat link passes through unchanged.
        val site = "http://127.0.0.1:1/site"
        assertEquals(listOf("$site/", "$site/wiki/", "$site/highscores.html", "$site/support.html", "$site/rules.html",
            "https://discord.example/x", "$site/news/winter.html", "$site/roadmap.html"), opened)
    }

    @Test
    fun `Home lists the latest updates, and a card opens its release's notes`() = Fx.run {
        val view = lobby()
        // The Winter release carries update "Winter", which matches the site post below; the
        // Autumn release has no matching post.
        view.setNews(emptyList(), listOf(
            WhatsNewRelease("2026-12-10", "Winter update", listOf(WhatsNewGroup("Quests", listOf("Three new quests."))), update = "Winter", url = "news/winter.html"),
            WhatsNewRelease("2026-12-01", "Autumn", update = "Autumn")))
        view.setSiteNews(listOf(SiteNewsItem("Into the cold", "2026-12-10", "New quests in the north.", update = "Winter")))
        val cards = view.node.descendants().filter { it.styleClass.contains("card") }
        // The Winter release card shows the matching post's title and summary instead of its own;
        // Autumn, with no post, shows its date and title joined by two spaces, a dash and two
        // spaces, plus a fixed prompt.
        assertEquals(listOf(listOf("Into the cold", "New quests in the north."), listOf("2026-12-01  -  Autumn", "Read the full update notes.")),
            cards.map { card -> card.descendants().filterIsInstance<Label>().map { it.text } })
        // Clicking the first card opens the Winter release's notes.
        cards.first().onMouseClicked.handle(null)
        stage.scene.root.applyCss(); stage.scene.root.layout()
        // Each note item is shown with a bullet and a space before it.
        assertTrue(labeled(view.node, "\u2022 Three new quests.").isVisible)
        (labeled(view.node, "Read the full post") as ButtonBase).fire()
        // The release's relative url, joined to the site base.
        assertEquals(listOf("http://127.0.0.1:1/site/news/winter.html"), opened)
    }

    @Test
    fun `news and roadmap offline show a retry that reloads`() = Fx.run {
        val view = lobby()
        val retried = mutableListOf<String>()
        // Two retry callbacks, one for news and one for roadmap, each recorded by name.
        view.setRetryHandlers({ retried += "news" }, { retried += "roadmap" })
        // Passing null instead of a list stands for a failed load and puts both tabs into their
        // offline state.
        view.setSiteNews(null)
        view.setRoadmap(null)
        for (tab in listOf(LobbyTab.NEWS, LobbyTab.ROADMAP)) {
            view.selectTab(tab)
            stage.scene.root.applyCss(); stage.scene.root.layout()
            // Each tab shows its own "No connection" panel once that tab is selected and laid out.
            assertTrue(labeled(view.node, "No connection").isVisible)
            (labeled(view.node, "Try again") as ButtonBase).fire()
        }
        // Each retry ran once, in tab order.
        assertEquals(listOf("news", "roadmap"), retried)
        stage.scene.root.applyCss(); stage.scene.root.layout()
        // After its retry, the roadmap tab shows a loading message until new data is set.
        assertTrue(labeled(view.node, "Loading the roadmap...").isVisible)
    }

    @Test
    fun `owners see the world picker on their chosen world, and a pick is passed on`() = Fx.run {
        val view = lobby()
        view.setCharacters(listOf(character("Bob", 5)))
        // The picker is the combo box whose first item is not a CharacterInfo, so it must already
        // hold the host's worlds.
        val picker = view.node.descendants().filterIsInstance<ComboBox<*>>().first { it.items.firstOrNull() !is CharacterInfo }
        // A character without the owner rank keeps the picker hidden.
        assertFalse(picker.isVisible)
        view.setCharacters(listOf(character("Boss", 5, "owner")))
        assertTrue(picker.isVisible)
        // The picker starts on the host's chosen world.
        assertEquals(worlds[1], picker.value)
        // Showing the initial value does not call chooseWorld.
        assertTrue(chosen.isEmpty())
        @Suppress("UNCHECKED_CAST")
        (picker as ComboBox<WorldEntry>).value = worlds[0]
        // A manual pick passes its world id, here 1, on to the host.
        assertEquals(listOf(1), chosen)
    }

    @Test
    fun `settings show the game memory bound to the launcher's value`() = Fx.run {
        val view = lobby()
        view.showSettings()
        // The memory box is found by its "8192" option.
        val memory = view.node.descendants().filterIsInstance<ComboBox<String>>().first { it.items.contains("8192") }
        assertEquals("4096", memory.value)
        memory.value = "8192"
        // The binding works both ways, so a pick in the box writes to the host's property.
        assertEquals("8192", host.memory.value)
    }

    @Test
    fun `the Discord code can be copied, and a delete waits for the typed name`() = Fx.run {
        var copied = 0
        // The number and the last callback are not exercised here; only the copy callback is
        // counted.
        val link = Dialogs.discordLink("AB12", 10, { copied++ }, {})
        assertTrue(labeled(link, "AB12").isVisible)
        (labeled(link, "Copy code") as ButtonBase).fire()
        // One copy call, and a button now reads "Copied".
        assertEquals(1 to true, copied to link.descendants().any { it is Button && it.text == "Copied" })

        var typed: String? = null
        // Returns the dialog node and its name field as a pair.
        val (confirm, field) = Dialogs.deleteConfirm("Bob", { typed = it }, {})
        val delete = labeled(confirm, "Delete character")
        // Enter on an empty field neither enables the button nor calls back.
        field.onAction.handle(null)
        assertTrue(delete.isDisabled)
        assertNull(typed)
        // Lower-case "bob" is accepted for "Bob", and the text is passed on exactly as typed.
        field.text = "bob"
        (field as TextField).onAction.handle(null)
        assertEquals("bob", typed)
    }

    @Test
    fun `banner slides are fetched, cached and stepped by a click`() {
        // A 100 by 50 PNG, served for both images that exist.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Three slides, but gone.png has no route, so its download fails; b.png has no link.
        val site = httpServer(
            "/launcher/banners.json" to { ex -> ex.send(200, """{"slides":[{"image":"a.png","link":"https://x/a"},{"image":"gone.png"},{"image":"b.png"}]}""") },
            "/launcher/a.png" to { ex -> ex.send(200, png) },
            "/launcher/b.png" to { ex -> ex.send(200, png) })
        val fresh = assertNotNull(RemoteBanner.refreshSlides(dir, site.url))
        site.stop(0)
        // The failed slide is dropped and a missing link becomes an empty string.
        assertEquals(listOf("https://x/a", ""), fresh.map { it.link })
        // After the server stops, cachedSlides still reads the same two slides from dir.
        assertEquals(listOf("https://x/a", ""), RemoteBanner.cachedSlides(dir).map { it.link })

        Fx.run {
            val slides = listOf(HeroSlide(WritableImage(100, 50), "https://x/a"), HeroSlide(WritableImage(100, 50)))
            val banner = HeroBanner(slides, { opened += it }, { 0L })
            // A fixed 400-pixel width, so the click x positions fall into known regions.
            banner.resize(400.0, 200.0)
            banner.layout()
            // A click in the middle of slide 0 opens its link; 390 near the right edge steps to
            // slide 1.
            banner.click(200.0)
            banner.click(390.0)
            assertEquals(1, banner.currentIndex)
            // A middle click on slide 1 opens nothing because it has no link, and 10 near the left
            // edge steps back to 0.
            banner.click(200.0)
            banner.click(10.0)
            assertEquals(0, banner.currentIndex)
            assertEquals(listOf("https://x/a"), opened)
        }
    }
}
