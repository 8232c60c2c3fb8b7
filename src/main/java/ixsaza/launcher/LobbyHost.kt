package ixsaza.launcher

import java.nio.file.Path
import javafx.beans.property.StringProperty
import javafx.scene.control.Label

/** What the lobby content needs from the shell hosting it. */
interface LobbyHost {
    val dataDir: Path
    val websiteUrl: String
    val discordUrl: String
    val memory: StringProperty
    val status: Label

    fun isRunning(name: String): Boolean
    val isCreating: Boolean
    fun play(name: String?)
    /**
     * The callback receives the character list as it stands after the delete.
     */
    fun confirmDelete(name: String, onDeleted: (List<CharacterInfo>) -> Unit)
    fun logout()
    fun linkDiscord()
    fun open(url: String)

    /** Character-select world picker: the shell owns the list and selection. */
    fun visibleWorlds(): List<WorldEntry> = emptyList()
    fun chosenWorldId(): Int? = null
    fun chooseWorld(id: Int) {}
}
