package ixsaza.launcher

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Shared way the standalone pages (login / register / lobby) are drawn: the art as a backdrop
 * with one dark panel in the middle, the logo, gold buttons and a row of links.
 */
object AuthUi {

    /** A bundled launcher image as a JavaFX [Image]. */
    fun img(name: String): Image =
        AuthUi::class.java.getResourceAsStream("/ixsaza/launcher/img/$name").use { Image(it) }

    /** The art backdrop with the dimming layer over it. */
    fun background(): Node = StackPane(
        Region().apply { styleClass += "auth-bg" },
        Region().apply { styleClass += "auth-dim" },
    )

    /** The wide logo, scaled to [width]. */
    fun logo(width: Double): ImageView =
        ImageView(img("logo-wide.png")).apply {
            fitWidth = width
            // With the ratio kept, only [width] is fixed and the height follows the image, so a
            // 400-wide fit on a 4:1 logo gives 100 high.
            isPreserveRatio = true
            isSmooth = true
        }

    /** Lay [card] over the backdrop centred. */
    fun screen(card: Node): StackPane =
        StackPane(background(), card).apply { StackPane.setAlignment(card, Pos.CENTER) }

    /**
     * A dark card with the logo on top, followed by [nodes]. [logoWidth] sizes the logo; the
     * card is fixed at [width] and takes its height from its contents.
     */
    fun card(width: Double, logoWidth: Double, vararg nodes: Node): VBox =
        VBox(12.0, HBox(logo(logoWidth)).apply { alignment = Pos.CENTER }, *nodes).apply {
            styleClass += "auth-card"
            alignment = Pos.TOP_CENTER
            // Setting both min and max width pins the card at exactly [width], so a narrow window
            // squeezes the backdrop, not the form.
            maxWidth = width
            minWidth = width
            // Caps the height at the preferred size so the centring StackPane cannot stretch the
            // card to fill the window; the card stays as tall as its contents.
            maxHeight = Region.USE_PREF_SIZE
        }

    /** Gold title with an optional grey hint underneath. */
    fun heading(text: String, sub: String? = null): VBox =
        VBox(
            2.0,
            Label(text).apply { styleClass += "title" },
            *listOfNotNull(sub?.let { Label(it).apply { styleClass += "hint" } }).toTypedArray(),
        ).apply { alignment = Pos.CENTER }

    /** Username/password entry box. */
    fun field(prompt: String, password: Boolean = false): TextField =
        (if (password) PasswordField() else TextField()).apply {
            // A PasswordField is a TextField, so both kinds share the prompt and style and either
            // can be returned.
            promptText = prompt
            styleClass += "auth-field"
        }

    /** Full-width gold button — the one call on the page. */
    fun primary(text: String): Button =
        Button(text).apply {
            styleClass += "gold"
            styleClass += "primary"
            // Lifts the default cap of the preferred width, letting the button stretch across the
            // card; a VBox only widens children that allow it.
            maxWidth = Double.MAX_VALUE
        }

    /** A centred row of links under a form's button. */
    fun linkRow(vararg links: Node): HBox =
        HBox(18.0, *links).apply { alignment = Pos.CENTER }
}
