package ixsaza.launcher

import javafx.beans.binding.Bindings
import javafx.beans.value.ObservableValue
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/** Wraps content in a width-fitting, vertically scrolling pane. */
fun scrolling(content: Node) = ScrollPane(content).apply {
    // The horizontal bar is never shown; fit-to-width makes content wrap to the viewport instead
    // of overflowing sideways.
    isFitToWidth = true; hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER; styleClass += "clear"
}

/** A message panel with an optional retry button (loading / error). */
fun message(title: String, text: String, retry: (() -> Unit)?): Node =
    VBox(8.0, Label(title).apply { styleClass += "section-title" }, Label(text).apply { styleClass += "status"; isWrapText = true }, *listOfNotNull(retry?.let { r -> Button("Try again").apply { styleClass += "secondary"; setOnAction { r() } } }).toTypedArray())
        .apply { styleClass += "panel"; alignment = Pos.CENTER_LEFT }

/** Update badge for a news image, docked center-left. The label text
 *  scales with the tile width. Returns null when [update] is blank. */
fun pictureBadge(update: String, date: String, width: ObservableValue<Number>): Node? {
    // A blank update yields no badge, so callers must handle null rather than adding an empty box.
    if (update.isBlank()) return null
    val title = Label(update).apply {
        styleClass += "pic-badge-update"
        isWrapText = true
        // Font size is 9% of tile width, clamped to 12–21px: a 200px tile gives 18px, a 100px tile
        // gives 12px.
        styleProperty().bind(Bindings.createStringBinding(
            { "-fx-font-size: ${(width.value.toDouble() * 0.09).coerceIn(12.0, 21.0)}px;" }, width))
    }
    val sub = Label(date).apply { styleClass += "pic-badge-date" }
    return VBox(2.0, title, sub).apply {
        alignment = Pos.CENTER_LEFT
        // Clicks pass through the badge to the tile underneath.
        isMouseTransparent = true
        // Wrap within a fraction of the tile width.
        maxWidthProperty().bind(Bindings.createDoubleBinding({ width.value.toDouble() * 0.78 }, width))
        // Capping height at the preferred size keeps the StackPane from stretching the badge to
        // full tile height.
        maxHeight = Region.USE_PREF_SIZE
        StackPane.setAlignment(this, Pos.CENTER_LEFT)
        StackPane.setMargin(this, Insets(0.0, 0.0, 0.0, 12.0))
    }
}
