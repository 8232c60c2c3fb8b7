/*
 * Builds the launcher's main JavaFX screen and keeps it in step with a LobbyHost. The host pushes
 * data in through the public setters (characters, server state, Discord link, news, site news,
 * roadmap), and each setter stores what it gets and rebuilds only the widgets that depend on it.
 * User actions (play, create, delete, choose world, open links, log out) go back out through host
 * calls. The fields characters and selected are the shared state that the side panel, the
 * character cards and the Play logic all read. The updatingSelection flag stops combo boxes from
 * reacting to their own programmatic updates, and a 400 ms timer keeps the Play button current.
 * Dialogs go into one overlay laid over the whole screen, and the central area swaps between Home,
 * the News and Roadmap tabs, and the character manager.
 */
package ixsaza.launcher

import java.awt.Desktop
import java.nio.file.Files
import java.util.Locale
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import javafx.util.Callback
import javafx.util.Duration
import javafx.util.StringConverter

// The launcher's main screen: page tabs (Home, News, Roadmap), the character panel on
// the right, and a side menu.
class LobbyView(private val host: LobbyHost) {

    // Dimmed layer that holds dialogs above the page.
    internal val overlay = StackPane().apply {
        // The overlay starts invisible and unmanaged, so it takes no layout space and receives no
        // clicks until showOverlay turns both flags on.
        styleClass += "overlay-dim"; isVisible = false; isManaged = false
    }

    /**
     * This area always holds one child at a time: homePane, a tab's node or the manager panel,
     * each swapped in with setAll.
     */
    private val mainContent = StackPane()
    /**
     * Home is built once in init and reused, so the slideshow and the release cards survive tab
     * switches.
     */
    private val homePane: Node
    private var manageOpen = false

    private val newsTab = NewsTab(host)
    private val roadmapTab = RoadmapTab(host)
    /**
     * associateWith keeps insertion order, so the buttons appear in the top bar in LobbyTab
     * declaration order.
     */
    private val tabButtons: Map<LobbyTab, Button> = LobbyTab.entries.associateWith { tab ->
        Button(tab.label).apply {
            styleClass += "tab-button"
            onAction = EventHandler { selectTab(tab) }
        }
    }
    private var currentTab: LobbyTab = LobbyTab.HOME

    /**
     * The list from the last setCharacters call; refreshPlay and refreshCards read its size for
     * the ten-character cap.
     */
    private var characters: List<CharacterInfo> = emptyList()
    /**
     * Null only when the list is empty; otherwise setCharacters always picks one of the list's
     * entries.
     */
    private var selected: CharacterInfo? = null

    private val accountMenu = MenuButton("Account").apply { styleClass += "account" }
    /**
     * setDiscord rewrites this item's text and enabled state.
     */
    private val discordItem = MenuItem("Link Discord").apply {
        onAction = EventHandler { host.linkDiscord() }
    }

    private val characterBox = ComboBox<CharacterInfo>().apply { maxWidth = Double.MAX_VALUE }
    /**
     * The world label and world box are shown and hidden together by refreshWorlds.
     */
    private val worldLabel = Label("World").apply {
        styleClass += "field-label"; isVisible = false; isManaged = false
    }
    private val worldBox = ComboBox<WorldEntry>().apply {
        maxWidth = Double.MAX_VALUE; isVisible = false; isManaged = false
    }
    private val characterDetails = VBox(2.0)
    private val characterPortrait = ImageView().apply { fitWidth = 56.0; fitHeight = 56.0 }
    private val playButton = Button("Play").apply { styleClass += "play"; maxWidth = Double.MAX_VALUE }
    private val updateText = Label().apply { styleClass += "status"; isWrapText = true; maxWidth = Double.MAX_VALUE }
    private val updateBar = ProgressBar(0.0).apply { maxWidth = Double.MAX_VALUE; prefHeight = 8.0 }
    private val serverState = Label("Server: ...").apply { styleClass += "status" }

    private val cardsPane = FlowPane(14.0, 14.0).apply { padding = Insets(4.0) }
    private val manageCount = Label().apply { styleClass += "hint" }
    /**
     * Both create buttons call host.play(null), which is the same call Play makes with nothing
     * selected; refreshPlay copies createButton's state onto createSide.
     */
    private val createButton = Button("Create character").apply { styleClass += "gold" }
    private val createSide = Button("Create character").apply {
        styleClass += "secondary"; maxWidth = Double.MAX_VALUE
    }
    /**
     * This is true while code fills a combo box, so the onAction handlers skip the change instead
     * of calling select or host.chooseWorld.
     */
    private var updatingSelection = false

    /**
     * Set together by setNews; refreshUpdates builds the Home cards from these releases.
     */
    private var releases: List<WhatsNewRelease> = emptyList()
    private var news: List<NewsItem> = emptyList()
    // The website's news items, which give the release cards their titles and summaries.
    private var siteNews: List<SiteNewsItem> = emptyList()
    // The latest updates under the banner on Home, one card per release.
    private val updateCards = HBox(12.0)

    /**
     * The root node a scene should show: the layout with the overlay stacked on top of it.
     */
    val node: Node

    init {
        // Home has to exist before buildTopBar runs, because that method calls selectTab(HOME),
        // which puts homePane into mainContent.
        homePane = buildHome()
        mainContent.children.setAll(homePane)

        val layout = BorderPane()
        layout.top = buildTopBar()
        // Only the main area grows sideways; the side panel keeps its fixed width.
        HBox.setHgrow(mainContent, Priority.ALWAYS)
        val row = HBox(20.0, mainContent, buildSidePanel())
        row.padding = Insets(18.0, 20.0, 18.0, 20.0)
        layout.center = row
        node = StackPane(layout, overlay)
        // Only a click on the dim background itself closes the dialog; a click inside the dialog
        // has a deeper node as its target.
        overlay.onMouseClicked = EventHandler { e ->
            if (e.target === overlay) closeOverlay()
        }
        // Poll the game and updater state to keep the Play button current.
        Timeline(KeyFrame(Duration.millis(400.0), EventHandler { refreshPlay() })).apply {
            cycleCount = Timeline.INDEFINITE
            play()
        }

        // With no character selected this is host.play(null), the same as the create buttons.
        playButton.onAction = EventHandler { host.play(selected?.name) }
        createButton.onAction = EventHandler { host.play(null) }
        createSide.onAction = EventHandler { host.play(null) }
        characterBox.onAction = EventHandler {
            if (!updatingSelection) characterBox.value?.let { select(it) }
        }
        // The popup rows and the closed box's own display each need their own cell instance; both
        // come from characterCell, so they look alike.
        characterBox.cellFactory = Callback { characterCell() }
        characterBox.buttonCell = characterCell()
        // The box only needs to display names, so fromString returns null.
        worldBox.converter = object : StringConverter<WorldEntry>() {
            override fun toString(world: WorldEntry?): String = world?.name ?: ""
            override fun fromString(text: String?): WorldEntry? = null
        }
        worldBox.onAction = EventHandler {
            if (!updatingSelection) worldBox.value?.let { host.chooseWorld(it.id) }
        }
    }

    // Shows the world picker only when the selected character may choose a world.
    internal fun refreshWorlds() {
        // With no selection the rank passed to WorldSelect is null. When the picker is hidden, its
        // old items and value stay untouched.
        val visible = host.visibleWorlds()
        val show = WorldSelect.canChoose(selected?.rank, visible)
        if (show) {
            updatingSelection = true
            worldBox.items.setAll(visible)
            worldBox.value = WorldSelect.effective(selected?.rank, visible, host.chosenWorldId())
            updatingSelection = false
        }
        listOf(worldLabel, worldBox).forEach { n -> n.isVisible = show; n.isManaged = show }
    }

    /**
     * A blank name falls back to the "Account" caption.
     */
    fun setAccount(name: String) { accountMenu.text = name.ifBlank { "Account" } }

    fun setCharacters(list: List<CharacterInfo>) {
        characters = list
        // The old selection is kept by case-insensitive name, using the new list's object. If it
        // is gone, the highest total level wins: for example, levels 50 and 120 select the
        // character at 120. An empty list gives null.
        selected = selected?.name?.let { n -> list.find { it.name.equals(n, true) } }
            ?: list.maxByOrNull { it.totalLevel }
        updatingSelection = true
        characterBox.items.setAll(list)
        characterBox.value = selected
        updatingSelection = false
        // Each of these four refresh steps reads selected or characters, so they must run after
        // both are set.
        showSelected()
        refreshCards()
        refreshWorlds()
        refreshPlay()
    }

    // Shows the server's online state and how many are in game. online is null while the state is unknown.
    fun setServer(online: Boolean?, players: Int?) {
        // Both state classes are removed first, so at most one of them is ever present.
        serverState.styleClass.removeAll("online", "offline")
        // The player count appears only when online: (true, 12) gives "Server: online  -  12
        // players", while (false, 12) gives "Server: offline".
        val s = if (players != null) "  -  $players players" else ""
        serverState.text = when (online) {
            null -> "Server: ..."
            true -> "Server: online$s"
            false -> "Server: offline"
        }
        if (online != null) serverState.styleClass += if (online) "online" else "offline"
        refreshPlay()
    }

    // While linked the item shows the linked name and cannot be clicked.
    fun setDiscord(linkedName: String?, linked: Boolean) {
        // A linked account with no name shows "Discord: linked (?)".
        discordItem.text = if (linked) "Discord: linked (${linkedName ?: "?"})" else "Link Discord"
        discordItem.isDisable = linked
    }

    fun setNews(items: List<NewsItem>, releaseList: List<WhatsNewRelease>) {
        news = items; releases = releaseList
        refreshUpdates()
    }

    /**
     * The news tab is handed the value even when it is null, and handles that itself.
     */
    fun setSiteNews(items: List<SiteNewsItem>?) {
        newsTab.setItems(items)
        // A failed fetch keeps the articles the cards already have.
        siteNews = items ?: siteNews
        refreshUpdates()
    }

    fun setRoadmap(result: RoadmapResult?) { roadmapTab.setRoadmap(result) }

    fun setRetryHandlers(news: () -> Unit, roadmap: () -> Unit) {
        // Each retry first puts its tab into the loading state and then runs the caller's fetch.
        newsTab.onRetry = { newsTab.showLoading(); news() }
        roadmapTab.onRetry = { roadmapTab.showLoading(); roadmap() }
    }

    // Returns everything tied to the account to its initial state.
    fun resetData() {
        // The server label goes back to "Server: ...", the Discord item to unlinked, any dialog
        // closes and Home is shown.
        setServer(null, null)
        setDiscord(null, false)
        closeOverlay()
        showHome()
    }

    private fun buildTopBar(): Node {
        // Only the height is fixed; the width follows the image's ratio.
        val logo = ImageView(img("emblem-96.png")).apply {
            fitHeight = 34.0; isPreserveRatio = true; isSmooth = true
        }

        val settings = Button("Settings").apply {
            styleClass += "top-link"; onAction = EventHandler { showSettings() }
        }
        val logout = MenuItem("Log out").apply {
            onAction = EventHandler { host.logout() }
        }
        // The account menu holds the Discord item followed by "Log out".
        accountMenu.items.setAll(discordItem, logout)

        val tabs = HBox(2.0, *tabButtons.values.toTypedArray()).apply {
            alignment = Pos.CENTER_LEFT
        }
        HBox.setMargin(tabs, Insets(0.0, 0.0, 0.0, 14.0))
        // This marks the Home button active and shows homePane.
        selectTab(LobbyTab.HOME)

        // The spacer takes all spare width, which pushes Settings and the account menu to the
        // right edge.
        val spacer = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        return HBox(8.0, logo, tabs, spacer, settings, accountMenu).apply {
            alignment = Pos.CENTER_LEFT; styleClass += "top-bar"
        }
    }

    // Home shows a slideshow of banners: the cached slides first (or the shipped banner
    // when there are none), then fresh slides from the website once they are loaded.
    // Clicking a slide opens its link.
    private fun buildHome(): Node {
        val cached = RemoteBanner.cachedSlides(host.dataDir)
        // Without cached slides, Home starts with a single slide made from bannerImage.
        val first = cached.ifEmpty { listOf(HeroSlide(bannerImage())) }
        val hero = HeroBanner(first, { url -> host.open(url) })
        // The website fetch runs off the FX thread on a daemon thread, so it neither freezes the
        // UI nor keeps the app alive on exit. A null result leaves the current slides, and
        // setSlides goes back through runLater because the scene graph must be changed on the FX
        // thread.
        Thread {
            RemoteBanner.refreshSlides(host.dataDir, host.websiteUrl)?.let { slides ->
                Platform.runLater { hero.setSlides(slides) }
            }
        }.apply { isDaemon = true }.start()
        // The release cards sit under the banner, which takes the rest of the height.
        VBox.setVgrow(hero, Priority.ALWAYS)
        // The cards scroll only sideways: the pane fits its height and never shows a vertical bar.
        val updates = ScrollPane(updateCards).apply {
            isFitToHeight = true; vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER; styleClass += "clear"
        }
        return VBox(14.0, hero, updates)
    }

    // One card per release, in the site's order: the teaser's title (else the release's date and
    // label) and its summary. A click opens the release's notes.
    private fun refreshUpdates() {
        // All cards are rebuilt on every call. Both setNews and setSiteNews call this, so the
        // result is the same whichever of them arrives first.
        updateCards.children.setAll(releases.map { r ->
            val teaser = r.teaser(siteNews)
            VBox(4.0,
                Label(teaser.title.ifBlank { releaseHeading(r) }).apply { styleClass += "news-title"; isWrapText = true },
                Label(teaser.summary).apply { styleClass += "news-summary"; isWrapText = true }
            ).apply {
                styleClass += "card"; prefWidth = 260.0
                onMouseClicked = EventHandler { showRelease(r) }
            }
        })
    }

    // The right side panel: character select, side menus, and the server state.
    private fun buildSidePanel(): Node {
        val logo = ImageView(img("logo-wide.png")).apply {
            fitWidth = 190.0; isPreserveRatio = true; isSmooth = true
        }

        val characterLabel = Label("Character").apply { styleClass += "field-label" }
        characterDetails.alignment = Pos.CENTER_LEFT
        val characterRow = HBox(10.0, characterPortrait, characterDetails).apply {
            styleClass += "char-box"; alignment = Pos.CENTER_LEFT
        }
        val manage = Hyperlink("Manage characters").apply {
            styleClass += "side-link"; onAction = EventHandler { showManage() }
        }

        // Two-column grid of website links.
        val websiteLinks = listOf(
            sideLink("Website") { host.open(host.websiteUrl) },
            sideLink("Wiki") { host.open(site("/wiki/")) },
            sideLink("Highscores") { host.open(site("/highscores.html")) },
            sideLink("Donate") { host.open(site("/support.html")) },
            sideLink("Rules") { host.open(site("/rules.html")) },
            sideLink("Discord") { host.open(host.discordUrl) })
        // Link i goes to column i % 2, row i / 2, so the six links form three rows: Website/Wiki,
        // Highscores/Donate, Rules/Discord.
        val websiteGrid = GridPane().apply {
            hgap = 10.0; vgap = 0.0
            for (i in websiteLinks.indices) add(websiteLinks[i], i % 2, i / 2)
        }
        val links = VBox(
            2.0,
            manage,
            sideLink("Manage game") { showSettings() },
            websiteGrid
        )
        val logoBox = HBox(logo).apply { alignment = Pos.CENTER }
        // This gives the Play button extra space below the logo.
        VBox.setMargin(playButton, Insets(6.0, 0.0, 0.0, 0.0))

        // Push the server status to the very bottom of the panel.
        val grow = Region()
        VBox.setVgrow(grow, Priority.ALWAYS)
        // The children appear top to bottom in this order. The grow region sits just before
        // serverState, so the server state stays at the bottom.
        val box = VBox(
            10.0, logoBox, playButton, updateBar, updateText, host.status,
            characterLabel, characterBox, worldLabel, worldBox, characterRow, createSide, links,
            grow, serverState
        ).apply {
            styleClass += "side-panel"
            // The panel is pinned at SIDE_WIDTH (300) by setting its min, pref and max widths.
            prefWidth = SIDE_WIDTH; minWidth = SIDE_WIDTH; maxWidth = SIDE_WIDTH
            alignment = Pos.TOP_LEFT
        }
        // host.status is a label the host owns; it is placed in this panel and set to wrap within
        // its width.
        host.status.isWrapText = true; host.status.maxWidth = Double.MAX_VALUE
        // The panel scrolls only if a screen is too short to show it whole.
        return ScrollPane(box).apply {
            isFitToWidth = true; isFitToHeight = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER; vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            styleClass += "clear"
            // The scroll pane is pinned 4 px wider than the 300 px panel it holds.
            prefWidth = SIDE_WIDTH + 4.0; minWidth = SIDE_WIDTH + 4.0; maxWidth = SIDE_WIDTH + 4.0
        }
    }

    // One row for each character in the drop down.
    private fun characterCell(): ListCell<CharacterInfo> = object : ListCell<CharacterInfo>() {
        // Cells are reused as the list scrolls, so an empty cell must clear both its text and its
        // graphic, or it would show a stale name.
        override fun updateItem(item: CharacterInfo?, empty: Boolean) {
            super.updateItem(item, empty)
            if (empty || item == null) {
                text = null; graphic = null
            } else {
                text = item.name
                // The rank icon comes before the mode icon, and missing icons are dropped. A plain
                // player gets an empty HBox.
                graphic = HBox(4.0, *listOfNotNull(rankIcon(item.rank), modeIcon(item.gameMode))
                    .map { smallIcon(it) }.toTypedArray())
                contentDisplay = ContentDisplay.LEFT
            }
        }
    }

    /**
     * Icons are scaled to 16 px high, and their width follows the image's ratio.
     */
    private fun smallIcon(file: String) = ImageView(img(file)).apply {
        fitHeight = 16.0; isPreserveRatio = true; isSmooth = true
    }

    /**
     * This does not touch characterBox; it is called from the box's own handler, which already
     * shows the chosen value.
     */
    private fun select(c: CharacterInfo) {
        selected = c; showSelected(); refreshWorlds(); refreshPlay()
    }

    private fun showSelected() {
        val c = selected
        // With no characters at all, the panel shows the default avatar and a hint to press Play.
        if (c == null) {
            characterPortrait.image = img("avatar-default.png")
            characterDetails.children.setAll(
                Label("No characters yet").apply { styleClass += "char-name" },
                Label("Press Play to create one").apply { styleClass += "hint" })
            return
        }
        characterPortrait.image = portrait(c)
        // The explicit Node type lets the Label be appended into one List<Node> for the name row.
        val icons = listOfNotNull(rankIcon(c.rank), modeIcon(c.gameMode))
            .map<String, Node> { smallIcon(it) }
        val nameRow = HBox(4.0, *(icons + Label(c.name).apply { styleClass += "char-name" }).toTypedArray()).apply {
            alignment = Pos.CENTER_LEFT
        }
        // A character whose mode is still PENDING_MODE gets a prompt instead of a mode name.
        val mode = if (c.gameMode == PENDING_MODE) "Choose your game mode in the game" else modeLabel(c.gameMode)
        // For example, "moderator" becomes "Moderator", and a blank rank becomes "Player".
        val rank = c.rank.replaceFirstChar { it.uppercase() }.ifBlank { "Player" }
        characterDetails.children.setAll(
            nameRow,
            Label(rank).apply { styleClass += "status" },
            Label(mode).apply {
                styleClass += "status"; isWrapText = true; minHeight = Region.USE_PREF_SIZE
            },
            Label("Total level ${c.totalLevel}").apply { styleClass += "status" }
        )
    }

    // Keep the Play button, the update bar, and the create button in one truthful state: play is blocked while the game updates, the selected
    // character is already in game, or a new name is being chosen; create is blocked at the ten character cap.
    private fun refreshPlay() {
        val c = selected
        val bar = LauncherStatus.bar
        // A negative bar means no update is running; any value from zero up both blocks Play and
        // becomes the bar's progress.
        val updating = bar >= 0
        val inGame = c != null && host.isRunning(c.name)
        // Creation blocks Play only when no character is selected, because then Play itself would
        // create a character.
        val creating = c == null && host.isCreating
        playButton.text = if (inGame) "In game" else "Play"
        playButton.isDisable = updating || inGame || creating
        playButton.tooltip = if (updating) Tooltip("The game is updating, one moment.") else null
        updateBar.isVisible = updating; updateBar.isManaged = updating
        updateBar.progress = if (updating) bar else 0.0
        updateText.isVisible = updating; updateText.isManaged = updating
        // The text is copied on every tick, even while the label is hidden.
        updateText.text = LauncherStatus.barText
        // Ten is the character cap. The same limit is repeated in the tooltip, in createSide's
        // visibility and in the "n / 10" count in refreshCards, so all of them must change together.
        createButton.isDisable = characters.size >= 10 || host.isCreating
        createButton.tooltip = Tooltip(
            if (characters.size >= 10) "You already have 10 characters."
            else "Make a new character: you type its name in the game.")
        createSide.isDisable = createButton.isDisable; createSide.tooltip = createButton.tooltip
        // With ten or more characters the side create button disappears entirely; the manager's
        // create button only becomes disabled.
        createSide.isVisible = characters.size < 10; createSide.isManaged = characters.size < 10
    }

    // Entry points for tests to drive the panels by hand.
    internal fun showManageForTest() = showManage()
    internal fun showFirstReleaseForTest() = releases.firstOrNull()?.let { showRelease(it) }
    /**
     * An index out of range gives null and opens nothing.
     */
    internal fun showReleaseForTest(index: Int) = releases.getOrNull(index)?.let { showRelease(it) }

    internal fun showHome() = selectTab(LobbyTab.HOME)

    /**
     * This closes the manager view, and marks only the chosen tab button as active. The contains
     * check keeps the class from being added twice.
     */
    internal fun selectTab(tab: LobbyTab) {
        manageOpen = false
        currentTab = tab
        tabButtons.forEach { (t, b) ->
            if (t == tab) { if (!b.styleClass.contains("active")) b.styleClass += "active" }
            else b.styleClass.remove("active")
        }
        // The when has no else branch, so a new LobbyTab entry must be given a page here.
        mainContent.children.setAll(when (tab) {
            LobbyTab.HOME -> homePane
            LobbyTab.NEWS -> newsTab.node
            LobbyTab.ROADMAP -> roadmapTab.node
        })
    }

    /**
     * The count reads like "3 / 10". The delete callback receives the remaining characters and
     * passes them to setCharacters, which rebuilds these cards along with the selection.
     */
    private fun refreshCards() {
        manageCount.text = "${characters.size} / 10"
        cardsPane.children.setAll(
            characters.map { c ->
                characterCard(c, { host.play(c.name) }) { name ->
                    host.confirmDelete(name) { left -> setCharacters(left) }
                }
            })
    }

    /**
     * The manager replaces the main area without calling selectTab, so the previously active tab
     * button keeps its highlight. Back returns to Home.
     */
    private fun showManage() {
        manageOpen = true
        refreshCards()
        val back = Button("Back").apply {
            styleClass += "secondary"; onAction = EventHandler { showHome() }
        }
        val title = Label("Manage characters").apply { styleClass += "title" }
        val spacer = Region(); HBox.setHgrow(spacer, Priority.ALWAYS)
        // manageCount and createButton are fields, so refreshCards and the Play timer keep them
        // current while this header is on screen.
        val header = HBox(12.0, back, title, manageCount, spacer, createButton).apply {
            alignment = Pos.CENTER_LEFT
        }
        val grid = ScrollPane(cardsPane).apply { isFitToWidth = true; styleClass += "clear" }
        VBox.setVgrow(grid, Priority.ALWAYS)
        mainContent.children.setAll(VBox(14.0, header, grid).apply { styleClass += "panel" })
        // This sets the create button's state right away instead of waiting up to 400 ms for the
        // timer.
        refreshPlay()
    }

    // One card in the character manager: portrait, icons and name, mode, level, login and delete.
    private fun characterCard(c: CharacterInfo, onLogin: () -> Unit, onDelete: (String) -> Unit): Node {
        // The fixed 24 px row keeps names at the same height on every card.
        val icons = HBox(4.0).apply {
            alignment = Pos.CENTER; minHeight = 24.0; prefHeight = 24.0
        }
        // Cards show the mode icon before the rank icon, the reverse of the drop-down order.
        modeIcon(c.gameMode)?.let { icons.children += smallIcon(it) }
        rankIcon(c.rank)?.let { icons.children += smallIcon(it) }
        icons.children += Label(c.name).apply { styleClass += "card-name" }
        val details = if (c.gameMode == PENDING_MODE) listOf(
            Label("Choose your game mode").apply { styleClass += "hint" },
            Label("in the game").apply { styleClass += "hint" })
        else listOf(modeText(c.gameMode))
        // This is read once when the card is built. The Play timer does not rebuild cards, so it
        // only changes on the next refreshCards.
        val inGame = host.isRunning(c.name)
        val login = Button(if (inGame) "In game" else "Login").apply {
            styleClass += "gold"; maxWidth = Double.MAX_VALUE; isDisable = inGame
            onAction = EventHandler { onLogin() }
        }
        val grow = Region()
        VBox.setVgrow(grow, Priority.ALWAYS)
        val content = VBox(
            6.0,
            StackPane(ImageView(portrait(c)).apply { fitWidth = 110.0; fitHeight = 110.0 }),
            icons,
            *details.toTypedArray(),
            Label("Total level ${c.totalLevel}"),
            grow,
            login
        ).apply { alignment = Pos.CENTER }
        // The × button is disabled while the character is in game; its tooltip says why.
        val delete = Button("\u00d7").apply {
            styleClass += "card-x"
            tooltip = Tooltip(if (inGame) "Log out of ${c.name} first." else "Delete ${c.name}")
            isDisable = inGame
            onAction = EventHandler { onDelete(c.name) }
        }
        // The size is fixed at 158 × 236 so cards line up in the flow grid.
        return StackPane(content, delete).apply {
            StackPane.setAlignment(delete, Pos.TOP_RIGHT)
            styleClass += "card"
            setPrefSize(CARD_WIDTH, CARD_HEIGHT)
            setMinSize(CARD_WIDTH, CARD_HEIGHT)
        }
    }

    // The saved portrait with its background removed, or the default avatar.
    private fun portrait(c: CharacterInfo): Image {
        // The path is dataDir/portraits/<name>.png, lowercased with Locale.ROOT so the result does
        // not depend on the user's locale. For example, "Zed" maps to zed.png.
        val file = host.dataDir.resolve("portraits").resolve(c.name.lowercase(Locale.ROOT) + ".png")
        return if (Files.exists(file)) PortraitImages.withoutBackground(Image(file.toUri().toString()))
        else img("avatar-default.png")
    }

    /**
     * Any dialog already open is replaced; only one dialog shows at a time.
     */
    private fun showOverlay(content: Node) {
        overlay.children.setAll(content)
        StackPane.setAlignment(content, Pos.CENTER)
        overlay.isManaged = true; overlay.isVisible = true
    }

    /**
     * Clearing the children drops the closed dialog's nodes.
     */
    fun closeOverlay() {
        overlay.isVisible = false; overlay.isManaged = false; overlay.children.clear()
    }

    /**
     * The title goes on top, then the caller's nodes, then a Close button at the bottom right. The
     * width is capped at the given value.
     */
    private fun dialog(title: String, width: Double, vararg nodes: Node): VBox {
        val close = Button("Close").apply {
            styleClass += "secondary"; onAction = EventHandler { closeOverlay() }
        }
        return VBox(14.0, Label(title).apply { styleClass += "title" },
            *nodes,
            HBox(close).apply { alignment = Pos.CENTER_RIGHT }).apply {
            // The dialog keeps its preferred height instead of stretching to fill the overlay.
            styleClass += "dialog"; maxWidth = width; maxHeight = Region.USE_PREF_SIZE
        }
    }

    // Settings dialog: the game's memory and the log folder.
    fun showSettings() {
        val memory = ComboBox<String>().apply {
            items.setAll("2048", "4096", "8192")
            // The two-way binding writes a choice straight into host.memory and shows that
            // property's current value.
            valueProperty().bindBidirectional(host.memory)
            maxWidth = Double.MAX_VALUE
        }
        val logs = Button("Open log folder").apply {
            onAction = EventHandler {
                // The folder is created first so opening it does not fail on a fresh install. Any
                // failure, such as a desktop that cannot open folders, is swallowed silently.
                runCatching {
                    val dir = host.dataDir.resolve("logs").toFile().apply { mkdirs() }
                    Desktop.getDesktop().open(dir)
                }
            }
        }
        showOverlay(dialog("Settings", 420.0,
            Label("Memory (MB)").apply { styleClass += "field-label" },
            memory,
            Label("The game uses this much memory when it starts. Change it only if the game runs out of memory.").apply {
                styleClass += "hint"; isWrapText = true
            },
            Label("Launch options").apply { styleClass += "field-label" }, logs))
    }

    // Shows a release's notes by group, a line about changes left out, and a link to the full post.
    private fun showRelease(r: WhatsNewRelease) {
        val box = VBox(4.0, Label(releaseHeading(r)).apply { styleClass += "news-title" })
        // The notes view supplies grouped items, a count of hidden changes and a link to the post.
        val view = r.notesView()
        view.groups.forEach { g ->
            box.children += Label(g.name).apply { styleClass += "news-group" }
            g.items.forEach { item ->
                box.children += Label("\u2022 $item").apply {
                    isWrapText = true; minHeight = Region.USE_PREF_SIZE
                }
            }
        }
        // A blank result means there is no post, so no button is added.
        val link = SiteNews.absolute(host.websiteUrl, view.url)
        // For example, 3 hidden changes gives "3 more changes are in the full notes."; none hidden
        // but a link gives "These are the highlights."; no hidden changes and no link adds no
        // line.
        if (view.hidden > 0 || link.isNotBlank()) {
            val more = if (view.hidden > 0) "${view.hidden} more changes are in the full notes."
                else "These are the highlights."
            box.children += Label(more).apply { styleClass += "news-date"; isWrapText = true }
        }
        if (link.isNotBlank()) {
            box.children += Button("Read the full post").apply {
                styleClass += "secondary"; onAction = EventHandler { host.open(link) }
            }
        }
        showText("Update notes", box)
    }

    /**
     * A blank label leaves just the date; otherwise the result is the date, "  -  ", then the
     * label.
     */
    private fun releaseHeading(r: WhatsNewRelease) = if (r.label.isBlank()) r.date else "${r.date}  -  ${r.label}"

    // Centred window with a scroll pane around the body, so content is never stuck behind a footer.
    private fun showText(title: String, body: Node) {
        (body as? Region)?.padding = Insets(0.0, 8.0, 0.0, 0.0)
        // The body scrolls inside a fixed 360 px height, so long notes never push the Close button
        // off the dialog.
        val scroll = ScrollPane(body).apply {
            isFitToWidth = true; styleClass += "clear"; prefHeight = 360.0; maxHeight = 360.0
        }
        showOverlay(dialog(title, 620.0, scroll))
    }

    private fun img(name: String): Image = AuthUi.img(name)

    // The shipped banner.png, or the default banner when it is missing.
    private fun bannerImage(): Image = LobbyView::class.java
        .getResourceAsStream("/ixsaza/launcher/img/banner.png")?.use { Image(it) }
        ?: img("banner-default.png")

    private fun sideLink(text: String, action: () -> Unit) =
        Hyperlink(text).apply {
            styleClass += "side-link"; onAction = EventHandler { action() }
        }

    // Site paths are appended to the configured website URL.
    private fun site(path: String) = host.websiteUrl.trimEnd('/') + path

    companion object {
        const val SIDE_WIDTH = 300.0
        /**
         * This is the gameMode value of a character whose mode is not chosen yet; it shows a
         * prompt instead of a mode name.
         */
        const val PENDING_MODE = "pending"
        // Display names of the XP modes, including older mode ids.
        val XP_MODES = linkedMapOf(
            "wanderer" to "Wanderer xp 20x", "adventurer" to "Adventurer xp 15x",
            "champion" to "Champion xp 10x", "veteran" to "Veteran xp 5x", "legend" to "Legend xp 1x",
            "easy" to "Adventurer xp 15x", "normal" to "Champion xp 10x",
            "medium" to "Veteran xp 5x", "hard" to "Legend xp 1x",
            "fast_x2" to "Adventurer xp 15x", "fast_x5" to "Adventurer xp 15x"
        )
        /**
         * This is the lookup modeLabel tries before falling back to building a name from the id.
         */
        val MODES = linkedMapOf(
            "normal" to "Normal", "ironman" to "Ironman", "hardcore_ironman" to "Hardcore ironman",
            "ultimate_ironman" to "Ultimate ironman", "group_ironman" to "Group ironman",
            "hardcore_group_ironman" to "Hardcore group ironman"
        )
        /**
         * Unknown ids are split on "_", "-" and spaces and title-cased: "seasonal_deadman" becomes
         * "Seasonal Deadman". An id made only of separators gives a blank result, so the raw id is
         * returned.
         */
        fun modeLabel(id: String): String = MODES[id]
            ?: id.split('_', '-', ' ').filter { it.isNotBlank() }
                .joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.uppercase() } }.ifBlank { id }

        // Wrapped, centred mode name shown in character cards.
        fun modeText(id: String): Label = Label(modeLabel(id)).apply {
            // The 138 px cap keeps the wrapped text inside the 158 px card.
            isWrapText = true; textAlignment = TextAlignment.CENTER; maxWidth = 138.0
            minHeight = Region.USE_PREF_SIZE
        }

        /**
         * "normal" and unknown modes return null, so no icon is shown.
         */
        fun modeIcon(mode: String): String? = when (mode) {
            "ultimate_ironman" -> "mode-ultimate.png"; "hardcore_group_ironman" -> "mode-hardcore-group.png"
            "hardcore_ironman" -> "mode-hardcore.png"; "ironman" -> "mode-ironman.png"
            "group_ironman" -> "mode-group.png"; else -> null
        }

        /**
         * All three admin ranks share one icon; other ranks return null and get no icon.
         */
        fun rankIcon(rank: String): String? = when (rank) {
            "moderator" -> "rank-moderator.png"; "tempmod" -> "rank-tempmod.png"
            "supporter" -> "rank-supporter.png"
            "admin", "owner", "coowner" -> "rank-admin.png"; else -> null
        }

        const val CARD_WIDTH = 158.0
        const val CARD_HEIGHT = 236.0
    }
}
