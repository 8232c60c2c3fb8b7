package ixsaza.launcher

import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Application
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.text.Font
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.system.exitProcess

/** The launcher window. All screen changes are plain calls on the JavaFX thread. */
class LauncherApp : Application() {
    private val config = LauncherConfig.load()
    private val api = Api(config.apiUrl)
    // The one saved login.
    private val sessionFile = config.dataDir.resolve("session")
    // The public worlds the user has a real account on, each with its own session.
    private val worldApis = WorldApis()

    private lateinit var root: StackPane
    private val screenHolder = StackPane()
    private val modal = ModalLayer()
    private var pendingWarning = ""
    private lateinit var mainStage: Stage
    @Volatile private var tooOldDownload: String? = null

    private val status = Label().apply {
        styleClass.add("status")
        // Any new text clears the error style. statusError has to set the text first and add the
        // style after, or the style would be removed again at once.
        textProperty().addListener { _ -> styleClass.remove("error") }
    }
    private val progress = ProgressBar(0.0).apply {
        maxWidth = Double.MAX_VALUE
        isVisible = false
    }
    private val memory = SimpleStringProperty(config.memoryMb.toString())

    private fun ui(block: () -> Unit) = Platform.runLater(block)
    /**
     * These are daemon threads, so a request still waiting does not keep the launcher alive after
     * the window closes.
     */
    private fun background(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()

    override fun start(stage: Stage) {
        // The bundled fonts.
        listOf("Inter", "PirataOne", "UnifrakturMaguntia").forEach { family ->
            runCatching {
                javaClass.getResourceAsStream("/ixsaza/launcher/fonts/$family.ttf").use { Font.loadFont(it, 12.0) }
            }
        }
        root = StackPane(screenHolder, modal).apply { styleClass.add("root-pane") }
        mainStage = stage
        val scene = Scene(root, 1100.0, 680.0).apply {
            stylesheets += this@LauncherApp.javaClass.getResource("/ixsaza/launcher/launcher.css")!!.toExternalForm()
        }
        // A version of "0" is left out of the window title.
        stage.title = LauncherConfig.APP_NAME + Updater.LAUNCHER_VERSION.let { if (it != "0") " $it" else "" }
        stage.icons += image(LauncherConfig.ICON)
        stage.scene = scene
        stage.minWidth = 960.0
        stage.minHeight = 600.0
        // The main window stays hidden and empty while the splash runs.
        setCenter(Region())

        // The frameless splash first, with the logo and the progress bar.
        val splashView = SplashView()
        val splashStatus = splashView.status
        val splashProgress = splashView.progress
        val splash = Stage(StageStyle.UNDECORATED)
        splash.icons += image(LauncherConfig.ICON)
        splash.title = LauncherConfig.APP_NAME
        val splashRoot = StackPane(splashView.node).apply { styleClass.addAll("root-pane", "splash-pane") }
        splash.scene = Scene(splashRoot, 440.0, 290.0).apply {
            stylesheets += scene.stylesheets
        }
        splash.centerOnScreen()
        splash.show()

        background {
            val selfUpdate = SelfUpdate(config.dataDir)
            val updater = Updater(
                config.manifestUrl,
                config.clientDir,
                // The launcher's own RuneLite cache, under its data folder.
                config.dataDir.resolve("runelite-home/.runelite/jagexcache/oldschool/LIVE"),
                { manifest -> selfUpdate.canUpdate(manifest) },
                { running.values.any { it.isAlive } },
            )
            val manifest = updater.update { text, fraction ->
                LauncherStatus.update(text, fraction)
                ui {
                    splashStatus.text = text
                    splashProgress.progress = fraction
                }
            }
            LauncherStatus.done()

            // Note the state of the data cache and the self-update in the log.
            LauncherLog.init(config.dataDir)
            val cacheNote = updater.cacheAction ?: "not touched"
            val cacheError = updater.cacheError
            LauncherLog.log("Game cache: $cacheNote" + if (cacheError != null) " (failed: $cacheError; the client fetches it from the game server)" else "")
            // Why the launcher did or did not update itself.
            LauncherLog.log(
                "Launcher ${Updater.LAUNCHER_VERSION}; manifest launcher " +
                    "${manifest?.launcherVersion ?: "(none)"}; self-update: " +
                    (manifest?.let { selfUpdate.whyNot(it) ?: "yes" } ?: "no manifest"),
            )

            // The launcher updates itself: once the new one is staged, this one exits.
            // When staging fails, that is logged and the start goes on.
            if (manifest != null && selfUpdate.canUpdate(manifest)) {
                ui {
                    splashStatus.text = "Updating the launcher to ${manifest.launcherVersion}..."
                    splashProgress.progress = ProgressBar.INDETERMINATE_PROGRESS
                }
                // On success the new launcher is already staged and this process ends right away.
                // On failure the error is logged and the launch goes on with the current version.
                runCatching { selfUpdate.stage(manifest) }
                    .onSuccess {
                        Platform.exit()
                        exitProcess(0)
                    }
                    .onFailure { LauncherLog.log("Launcher self-update failed: $it") }
            }

            // Below the minimum version the game is not started; Play opens the download.
            if (manifest != null && Updater.isOlder(Updater.LAUNCHER_VERSION, manifest.minLauncherVersion)) {
                // Set on a background thread and read on the UI thread, which is why the field is
                // volatile. Once set, startGame never launches the game.
                tooOldDownload = manifest.launcherUrl.ifBlank { config.websiteUrl }
            }

            ui {
                splash.close()
                stage.show()
                progress.isVisible = false
                // A stale game cache blocks the game entirely, so it outranks the rest.
                status.text = when {
                    updater.cacheAction == CacheSeed.Action.BLOCKED.name ->
                        "The game cache is outdated and cannot be replaced while the " +
                        "game is running. Close all game windows and restart the launcher."
                    updater.cacheError != null ->
                        "The game cache could not be updated (${updater.cacheError}). Restart the " +
                        "launcher to try again."
                    updater.lastError != null ->
                        "Could not download the game files (${updater.lastError}). Try again in a minute."
                    manifest == null -> "Could not check for updates; using the files on this pc."
                    tooOldDownload != null -> TOO_OLD
                    Updater.isOlder(Updater.LAUNCHER_VERSION, manifest.launcherVersion) ->
                        "A new launcher (${manifest.launcherVersion}) is available on the website."
                    else -> status.text
                }
                // Kept so the login screen can show the warning.
                pendingWarning = status.text
            }

            // The saved session, if any. Checked against the server before anything else,
            // so a revoked one sends the user to log in.
            val saved = SessionStore.load(sessionFile)
            if (saved != null) {
                api.session = saved
                // Any failure here, whether the network is down or the session was revoked, counts
                // as a bad session. The session is dropped and the login screen is shown.
                val characters = runCatching { api.characters() }.getOrNull()
                if (characters != null) {
                    // Pick up the sessions of the public worlds saved with it.
                    for (w in apiWorlds()) {
                        SessionStore.load(worldSessionFile(w))?.let { worldApis.restore(w, it) }
                    }
                    ui { showLobby(characters) }
                    return@background
                }
                // Cleared so a login attempt after this one does not send the stale session along.
                api.session = null
            }
            ui { showLogin() }
        }
    }

    // LOGIN -----------------------------------------------------------------

    private fun showLogin() {
        val v = LoginView()
        val warning = pendingWarning
        pendingWarning = ""
        status.text = ""
        if (warning.isNotBlank()) {
            v.message.warn(warning)
        }
        v.forgot.setOnAction { open(config.websiteUrl.trimEnd('/') + "/#forgot") }
        v.login.setOnAction {
            v.login.isDisable = true
            v.message.info("Logging in...")
            val (user, pass, remember) = Triple(v.user.text, v.pass.text, v.remember.isSelected)
            background {
                try {
                    val account = api.login(user, pass, remember)
                    // Kept so the lobby can use the account name.
                    rememberAccountName(account.username)
                    // Keep the session whenever Remember me is on, so next open skips the password.
                    if (remember) SessionStore.save(sessionFile, api.session!!)
                    // The same login signs the user in to every public world, each with its own session.
                    val worldSessions = worldApis.loginAll(apiWorlds(), user, pass, remember)
                    // Only worlds whose login worked get a file. A world that failed is simply
                    // left without a saved session.
                    for (w in apiWorlds()) worldSessions[w.id]?.let { SessionStore.save(worldSessionFile(w), it) }
                    val characters = api.characters()
                    ui { showLobby(characters) }
                } catch (e: ApiException) {
                    ui {
                        v.message.error(e.message)
                        v.login.isDisable = false
                    }
                }
            }
        }
        v.user.onAction = EventHandler { v.pass.requestFocus() }
        v.pass.onAction = EventHandler { v.login.fire() }
        v.register.setOnAction { showRegister() }
        setCenter(v.node)
        Platform.runLater { v.user.requestFocus() }
    }

    // REGISTER --------------------------------------------------------------

    private fun showRegister() {
        val v = RegisterView(RULES)
        // Create stays disabled until the rules are accepted.
        v.create.disableProperty().bind(v.accept.selectedProperty().not())
        v.back.setOnAction { showLogin() }
        v.create.setOnAction {
            // This check only runs in the launcher; the server is not asked.
            if (v.pass.text != v.pass2.text) {
                v.message.error("The passwords are not the same.")
                return@setOnAction
            }
            v.message.info("Creating your account...")
            val user = v.user.text
            val email = v.email.text
            val pass = v.pass.text
            val accepted = v.accept.isSelected
            background {
                try {
                    api.register(user, email.ifBlank { null }, pass, accepted)
                    // Log the new account in right away, on the launcher and on the public worlds.
                    rememberAccountName(api.login(user, pass, false).username)
                    // These sessions come from a login without Remember me, so nothing is saved to
                    // disk for them.
                    worldApis.loginAll(apiWorlds(), user, pass, false)
                    val characters = api.characters()
                    ui {
                        showLobby(characters)
                        status.text = "Account created. Now make your first character."
                    }
                } catch (e: ApiException) {
                    // The server's own message is shown as it is.
                    ui { v.message.error(e.message) }
                }
            }
        }
        v.user.onAction = EventHandler { v.email.requestFocus() }
        v.email.onAction = EventHandler { v.pass.requestFocus() }
        v.pass.onAction = EventHandler { v.pass2.requestFocus() }
        v.pass2.onAction = EventHandler { v.create.fire() }
        setCenter(v.node)
        Platform.runLater { v.user.requestFocus() }
    }

    // LOBBY -----------------------------------------------------------------

    private var lastCharacters: List<CharacterInfo> = emptyList()

    /** The one lobby screen, built the first time and then simply shown again. */
    private val lobby: LobbyView by lazy { LobbyView(lobbyHost) }
    private var lobbyLoaded = false

    /**
     * The account name from the last login, the username used to log in. A character
     * name often differs from it. Saved in plain text in the data folder; empty when
     * there is none yet.
     */
    private var accountName: String = config.dataDir.resolve("account-name")
        .let { runCatching { Files.readString(it).trim() }.getOrDefault("") }

    private fun rememberAccountName(name: String) {
        accountName = name
        runCatching { Files.writeString(config.dataDir.resolve("account-name"), name) }
    }

    private fun showDiscordLink() = background {
        try {
            val res = api.linkCode()
            ui {
                val code = res.code
                modal.show(Dialogs.discordLink(code, res.expiresInMinutes,
                    { Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(code) }) },
                    { modal.close() }))
            }
        } catch (e: ApiException) {
            ui { statusError(e.message) }
        }
    }

    /** What the lobby needs from the screen behind it, implemented by this app. */
    private val lobbyHost = object : LobbyHost {
        override val dataDir get() = config.dataDir
        override val websiteUrl get() = config.websiteUrl
        override val discordUrl get() = config.discordUrl
        override val memory get() = this@LauncherApp.memory
        override val status get() = this@LauncherApp.status
        override fun isRunning(name: String) = this@LauncherApp.isRunning(name)
        override val isCreating get() = creating
        override fun play(name: String?) = startGame(name)
        override fun confirmDelete(name: String, onDeleted: (List<CharacterInfo>) -> Unit) =
            this@LauncherApp.confirmDelete(name, onDeleted)
        override fun logout() {
            background {
                api.logout()
                // Logging out ends the public world sessions too, then drops the saved files.
                worldApis.forget()
                // Each delete is wrapped on its own, so a missing or locked file does not stop the
                // other files from being removed.
                runCatching { Files.deleteIfExists(sessionFile) }
                for (w in apiWorlds()) runCatching { Files.deleteIfExists(worldSessionFile(w)) }
            }
            // Reset so the next lobby loads fresh data and shows nothing left over from this
            // account.
            lobbyLoaded = false
            showLogin()
        }
        override fun linkDiscord() = showDiscordLink()
        override fun open(url: String) = this@LauncherApp.open(url)
        // Which worlds may be offered to the account that is logged in.
        override fun visibleWorlds() = this@LauncherApp.visibleWorlds()
        override fun chosenWorldId() =
            (if (accountName.isBlank()) null else accountName)?.let(worldChoices::load)
        override fun chooseWorld(id: Int) {
            (if (accountName.isBlank()) null else accountName)?.let { worldChoices.save(it, id) }
        }
    }

    /** Which public world each account chose, kept in the data folder so the choice survives a restart. */
    private val worldChoices = WorldChoiceStore(config.dataDir)

    /**
     * The public worlds that log in through their own API. Empty when the world list
     * cannot be read.
     */
    private fun apiWorlds(): List<WorldEntry> =
        runCatching { GameStarter(config.clientDir, config.dataDir).worldEntries() }
            .getOrElse { emptyList() }
            .filter { it.api != null }

    /** The session file of one public world, in the launcher's data folder. */
    private fun worldSessionFile(w: WorldEntry) = config.dataDir.resolve("session-w${w.id}")

    /** What the user may currently pick, from the account that is logged in. */
    private fun visibleWorlds(): List<WorldEntry> = runCatching {
        val s = GameStarter(config.clientDir, config.dataDir)
        // The account and every character are checked against the whitelist.
        val names = listOf(accountName) + lastCharacters.map { it.name }
        // If anything here fails, no world is offered at all. Any exception is turned into an
        // empty list.
        WorldSelect.visibleFor(s.worldEntries(), names, s.worldWhitelist())
    }.getOrElse { emptyList() }

    /** Which world this character will start in, following the rules in [WorldSelect]. */
    private fun worldFor(character: CharacterInfo?): WorldEntry? {
        val visible = visibleWorlds()
        // The rank of the character being played; null when it is not known.
        val rank = character?.rank
        return WorldSelect.effective(rank, visible,
            if (accountName.isBlank()) null else worldChoices.load(accountName))
    }

    /** The game processes by lower-case character name. */
    private val running = ConcurrentHashMap<String, Process>()
    /**
     * Keys are stored in lower case, so "Bob" and "bob" count as the same character.
     */
    private fun isRunning(name: String) = running[name.lowercase()]?.isAlive == true

    private fun showLobby(characters: List<CharacterInfo>) {
        lastCharacters = characters
        val view = lobby
        // If no account name was saved, the first character's name is shown instead. If there are
        // no characters either, the field is empty.
        view.setAccount(accountName.ifBlank { characters.firstOrNull()?.name ?: "" })
        view.setCharacters(characters)

        // The server, Discord, tab and news requests run only on the first show after a login.
        // Showing the lobby again later only refreshes the character list.
        if (!lobbyLoaded) {
            lobbyLoaded = true
            // Start from empty data every time, so nothing is shown from another account,
            // and fill it in as each request answers.
            view.resetData()
            background {
                val s = runCatching { api.status() }.getOrNull()
                ui { view.setServer(s?.online ?: false, s?.players) }
            }
            background {
                val d = runCatching { api.discordStatus() }.getOrNull()
                ui { if (d != null) view.setDiscord(d.name, d.linked) }
            }
            fetchTabs(view)
            background {
                val items = api.news()
                val releases = WhatsNew.fetch(config.websiteUrl)
                ui { view.setNews(items, releases) }
            }
        }

        // Only swapped in when it is not already shown, so an open dialog stays.
        if (screenHolder.children.firstOrNull() !== view.node) {
            screenHolder.children.setAll(view.node)
        }
    }

    /**
     * The website text the tabs show. The roadmap is shown from its last good copy
     * first and then corrected by the network, so the UI thread never waits for a
     * request. The retry buttons in the tabs re-run the same fetches.
     */
    private fun fetchTabs(view: LobbyView) {
        view.setRetryHandlers({ fetchSiteNews(view) }, { fetchRoadmap(view) })
        // The cached roadmap first, so the tab is not empty while the network answers.
        background {
            // If there is no cached copy, the tab stays empty until fetchRoadmap answers. The
            // fresh result always replaces the cached one, and it may be null.
            RoadmapSource.cached(config.dataDir)?.let { ui { view.setRoadmap(RoadmapResult(it, true)) } }
        }
        // Then a fresh copy from the website.
        fetchRoadmap(view)
        fetchSiteNews(view)
    }

    private fun fetchRoadmap(view: LobbyView) = background {
        val result = runCatching { RoadmapSource.loadFromWebsite(config.dataDir, config.websiteUrl) }.getOrNull()
        ui { view.setRoadmap(result) }
    }

    private fun fetchSiteNews(view: LobbyView) = background {
        val items = runCatching { SiteNews.fetch(config.websiteUrl) }.getOrNull()
        ui { view.setSiteNews(items) }
    }

    /** Starts a character, or, when [name] is null, opens the game to create a new one.
     *  The launcher waits for the game window to close and then shows the lobby again. */
    private fun startGame(name: String?) {
        // A launcher below the minimum version must not start the game.
        tooOldDownload?.let {
            status.text = TOO_OLD
            open(it)
            return
        }
        // Never two of the same character, it would have to be logged in twice. A start still
        // under way counts too.
        if (name != null && (isRunning(name) || name.lowercase() in starting)) {
            status.text = "$name is already in game."
            return
        }
        // Never two new characters at once.
        if (name == null && creating) {
            status.text = "A character is already being created."
            return
        }
        // Saved now, before the game starts.
        val memory = this.memory.value
        // The memory value is saved before the game starts, so it survives even if the start
        // fails.
        config.set("memory.mb", memory)
        config.save()
        status.text = if (name == null) "Opening the game to create your character..." else "Starting $name..."
        // A character is held in "starting" by its name. A new character has no name yet, so the
        // guard is held by "creating" instead.
        if (name == null) creating = true else starting += name.lowercase()

        background {
            var key = name?.lowercase()
            try {
                // The name of the character being created, null until the game has made one.
                var current: String? = name
                // This start's own game, for createCharacter.
                var started: Process? = null
                val starter = GameStarter(config.clientDir, config.dataDir)
                // The one world this character starts in. Check it answers before
                // starting; the first world is not probed.
                val world = name?.let { n -> worldFor(lastCharacters.firstOrNull { it.name.equals(n, true) }) }
                // The first world in the list is assumed to be up and is never probed. Only
                // another chosen world is checked on the game port before anything is started.
                if (world != null && world.id != starter.worldEntries().firstOrNull()?.id &&
                    !WorldProbe.reachable(world, GameStarter.GAME_PORT)) {
                    LauncherLog.log("World: ${world.name} not reachable, not starting")
                    ui { statusError(WorldSelect.unreachable(world)) }
                    return@background
                }

                val process = if (name != null) {
                    // One call logs the character in and hands back its username and token.
                    val play = api.play(name)
                    // The game is tracked under the name the server hands back.
                    key = play.username.lowercase()
                    // A public world logs in with its own token.
                    val firstToken = if (world?.api != null) worldApis.token(world, play.username) else play.token
                    // What to show in the world select while this character loads.
                    val selectLine = lastCharacters.firstOrNull {
                        it.name.equals(play.username, true) || it.name.equals(name, true)
                    }?.let(LauncherStatus::characterLine) ?: play.username
                    // The last known memory text is turned into a number here. A value that is not
                    // a number throws, and the error lands in the general start-failure message.
                    starter.start(play.username, firstToken, memory.toInt(), {
                        // A fresh token, fetched when the game asks for one.
                        api.play(play.username).token
                    }, selectLine, { w -> worldApis.token(w, play.username) }, world)
                } else {
                    // No character yet: the game window lets the player pick a name, which
                    // then becomes a character on the account.
                    starter.start(null, null, memory.toInt(), {
                        // The token callback is only useful once createCharacter has set current.
                        // Before that it fails on purpose, since there is no character to log in
                        // yet.
                        api.play(current ?: error("no character yet")).token
                    }, tokenForWorld = { w ->
                        worldApis.token(w, current ?: error("no character yet"))
                    }, createCharacter = { typed ->
                        try {
                            api.createCharacter(typed, PENDING_MODE, "adventurer")
                        } catch (e: ApiException) {
                            // Status 0 is a network problem and passed on as it is; an
                            // answer from the server refuses the name with its message.
                            if (e.status == 0) throw e
                            throw ReloginServer.CreateRefused(e.message ?: "That name cannot be used.")
                        }
                        // Log the new character in right away.
                        val play = api.play(typed)
                        current = play.username
                        key = play.username.lowercase()
                        running[play.username.lowercase()] = started!!
                        // Pick up the new character in the launcher list in the background.
                        runCatching { api.characters() }.getOrNull()?.let { ui { showLobby(it) } }
                        ReloginServer.CreatedCharacter(play.username, play.token)
                    })
                }
                // Set before the process goes into the running map, so createCharacter can find it
                // with started!! once the player has picked a name.
                started = process

                // The character counts as running from the moment the window appears.
                key?.let { running[it] = process }
                ui {
                    status.text = if (name == null) "Choose your name in the game window."
                                  else "Have fun, $name!"
                    // Move the play button of this character to running.
                    showLobby(lastCharacters)
                }
                // Wait for the game window to close, then come back to the lobby.
                process.waitFor()
            } catch (e: ApiException) {
                ui { statusError(e.message) }
            } catch (e: Exception) {
                ui { statusError("Could not start the game: " + e.message) }
            } finally {
                // This runs on every way out: success, a refused start, an early return for an
                // unreachable world, or an exception. The running entry and the "creating" or
                // "starting" guard are always released, so a character never stays stuck as running.
                key?.let { running.remove(it) }
                if (name == null) creating = false else starting -= name.lowercase()
                // Refresh the character list, keeping the last one when the server does not answer.
                val refreshed = runCatching { api.characters() }.getOrNull() ?: lastCharacters
                ui {
                    mainStage.toFront()
                    showLobby(refreshed)
                }
            }
        }
    }

    /** Set while a new character is being created, see startGame. */
    @Volatile private var creating = false

    /** The lower-case names of the characters being started or played, see startGame. */
    private val starting = ConcurrentHashMap.newKeySet<String>()

    /** Two steps: a warning, then the confirmation typed by the owner. */
    private fun confirmDelete(name: String, onDeleted: (List<CharacterInfo>) -> Unit) {
        modal.show(Dialogs.deleteWarning(name,
            {
                val (card, confirmField) = Dialogs.deleteConfirm(name,
                    { typed ->
                        modal.close()
                        deleteCharacter(name, typed, onDeleted)
                    },
                    { modal.close() })
                modal.show(card)
                Platform.runLater { confirmField.requestFocus() }
            },
            { modal.close() }))
    }

    private fun deleteCharacter(name: String, typed: String, onDeleted: (List<CharacterInfo>) -> Unit) {
        status.text = "Deleting $name..."
        background {
            try {
                val left = api.deleteCharacter(name, typed)
                ui {
                    status.text = "$name was deleted."
                    lastCharacters = left
                    onDeleted(left)
                }
            } catch (e: ApiException) {
                ui { statusError(e.message) }
            }
        }
    }

    // SMALL HELPERS ----------------------------------------------------------

    private fun setCenter(node: Node) {
        modal.close()
        screenHolder.children.setAll(node)
    }
    private fun statusError(text: String?) {
        // A null message from an exception shows as an empty status line, not as the word "null".
        status.text = text.orEmpty()
        if (!status.styleClass.contains("error")) status.styleClass.add("error")
    }

    private fun title(text: String) = Label(text).apply { styleClass.add("title") }

    private fun link(text: String, url: String) = Hyperlink(text).apply {
        // A blank url gives a link that cannot be clicked. open also ignores blank urls on its
        // own.
        isDisable = url.isBlank()
        setOnAction { open(url) }
    }

    private fun open(url: String) {
        if (url.isBlank()) return
        // Opening a browser can block for a moment and must never freeze the UI thread.
        background { runCatching { Desktop.getDesktop().browse(URI.create(url)) } }
    }

    private fun image(name: String) = AuthUi.img(name)

    private companion object {
        const val PENDING_MODE = "pending"
        /** Shown when this launcher is below the minimum version. */
        const val TOO_OLD = "This launcher is too old. Press Login to download the new one."
    }
}
