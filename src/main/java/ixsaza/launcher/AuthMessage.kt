package ixsaza.launcher

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Region
import javafx.scene.text.TextAlignment

/**
 * Inline status/feedback label. Collapses to nothing when there is no message and shows
 * when a message is present; [error] and [warn] add the `error`/`warn` style classes.
 */
class AuthMessage : Label() {
    init {
        styleClass.add("auth-msg")
        isWrapText = true
        maxWidth = Double.MAX_VALUE
        textAlignment = TextAlignment.CENTER
        alignment = Pos.CENTER
        minHeight = Region.USE_PREF_SIZE
        // Starts unmanaged and hidden so an empty message takes no layout space.
        isManaged = false
        isVisible = false
    }

    fun info(text: String?) = set(text, null)
    fun error(text: String?) = set(text, "error")
    fun warn(text: String?) = set(text, "warn")

    private fun set(text: String?, kind: String?) {
        // Old kind classes are cleared first so an error followed by info doesn't keep the red
        // style.
        styleClass.removeAll("error", "warn")
        kind?.let { styleClass.add(it) }
        setText(text.orEmpty())
        // A blank or null message hides and unmanages the label again.
        val show = !text.isNullOrBlank()
        isManaged = show
        isVisible = show
    }
}
