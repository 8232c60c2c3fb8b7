/*
 * Builds JavaFX dialog cards for Discord linking and a two-step character deletion. The private
 * card helper assembles each one from a styled title, wrapped text labels and a right-aligned
 * button row. The public methods only create nodes and wire button actions to the given callbacks,
 * so showing and removing a card is up to the caller through those callbacks.
 */
package ixsaza.launcher

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Small dialog cards, built in code.
 */
object Dialogs {

    /**
     * Stacks the title above the given nodes with 14 px spacing, and maxWidth caps the card, so a
     * 460.0 card stays 460 wide inside a wider parent.
     */
    private fun card(title: String, width: Double, vararg nodes: Node): VBox {
        val head = Label(title).apply { styleClass += "title" }
        return VBox(14.0, head, *nodes).apply {
            styleClass += "dialog"
            maxWidth = width
            // USE_PREF_SIZE keeps the card from growing taller than its content.
            maxHeight = Region.USE_PREF_SIZE
        }
    }

    /**
     * maxWidth of Double.MAX_VALUE lets the label stretch to the card's width, so text wraps at
     * the card edge rather than at the label's preferred width.
     */
    private fun text(s: String) = Label(s).apply {
        styleClass += "dialog-text"
        isWrapText = true
        maxWidth = Double.MAX_VALUE
    }

    /**
     * The spacer grows to take up all free space, which pushes every button to the right edge;
     * buttons keep their argument order, so the last one passed sits rightmost.
     */
    private fun buttons(vararg b: Button): HBox {
        val spacer = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        return HBox(10.0, spacer, *b).apply {
            alignment = Pos.CENTER_RIGHT
            padding = Insets(6.0, 0.0, 0.0, 0.0)
        }
    }

    /** Shows the one-time Discord link code, with copy and close buttons. */
    fun discordLink(code: String, expiresInMinutes: Int, onCopy: () -> Unit, onClose: () -> Unit): Node {
        val box = Label(code).apply {
            styleClass += "code-box"
            maxWidth = Double.MAX_VALUE
            alignment = Pos.CENTER
        }
        val copy = Button("Copy code").apply {
            styleClass += "gold"
            // Relabels the button after the copy callback runs, and it stays "Copied" for the life
            // of this node.
            setOnAction { onCopy(); text = "Copied" }
        }
        val close = Button("Close").apply { setOnAction { onClose() } }
        return card("Link your Discord account", 460.0,
            text("Your one-time code:"),
            box,
            text("In the IxsaZa Discord server type /link, press Tab or click the code box, then paste the code. " +
                 "The code is valid for $expiresInMinutes minutes."),
            text("Once linked, you can reset your password with /resetpassword if you ever forget it."),
            buttons(close, copy),
        )
    }

    /** First warning before a character is deleted. */
    fun deleteWarning(name: String, onContinue: () -> Unit, onCancel: () -> Unit): Node {
        val cancel = Button("Cancel").apply { setOnAction { onCancel() } }
        val cont = Button("Continue").apply {
            styleClass += "danger"
            setOnAction { onContinue() }
        }
        return card("Delete $name for good?", 500.0,
            text("You are about to delete the character \"$name\"."),
            text("This removes it permanently: its levels, items, bank, quests and everything else it owns. " +
                 "It cannot be undone and staff cannot bring it back."),
            text("IxsaZa is not responsible for any items, levels or progress you lose by deleting a character yourself."),
            buttons(cancel, cont),
        )
    }

    /** Asks for the character's name before deleting. Returns the dialog and its name field. */
    fun deleteConfirm(name: String, onDelete: (typed: String) -> Unit, onCancel: () -> Unit): Pair<Node, TextField> {
        val typed = AuthUi.field("Character name")
        val cancel = Button("Cancel").apply { setOnAction { onCancel() } }
        val delete = Button("Delete character").apply {
            styleClass += "danger"
            // The binding keeps Delete disabled while the field is empty; any non-empty text
            // enables it, and onDelete receives that text as typed, with no comparison to name in
            // this method.
            disableProperty().bind(typed.textProperty().isEmpty)
            setOnAction { onDelete(typed.text) }
        }
        // Pressing Enter in the field fires Delete only while it is enabled, so an empty field
        // does nothing.
        typed.setOnAction { if (!delete.isDisabled) delete.fire() }
        return card("Last check", 460.0,
            text("Type the character's name ($name) to delete it for good."),
            typed,
            buttons(cancel, delete),
        ) to typed
    }
}
