package ixsaza.launcher

import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField

/**
 * The account-creation screen: account name, e-mail, password twice, a
 * read-only rules box and an explicit accept checkbox.
 */
class RegisterView(rules: List<String>) {

    val user = AuthUi.field("Account name (1-12 characters)")
    val email = AuthUi.field("E-mail (for password recovery)")
    /**
     * The cast relies on AuthUi.field returning a PasswordField when password is true; otherwise it
     * throws ClassCastException.
     */
    val pass = AuthUi.field("Password (at least 8 characters)", password = true) as PasswordField
    val pass2 = AuthUi.field("Password again", password = true) as PasswordField
    val accept = CheckBox("I have read and accept the rules")

    val create = AuthUi.primary("Create account")
    val back = Hyperlink("Back to log in")
    val message = AuthMessage()

    /** The numbered rules the player has to accept — read-only, capped in height and scrollable. */
    private val rulesBox = ScrollPane(Label(rules.mapIndexed { i, r -> "${i + 1}. $r" }.joinToString("\n")).apply {
        isWrapText = true
        styleClass += "rules-text"
    }).apply {
        isFitToWidth = true
        styleClass += "rules-box"
        // Pinning pref, min and max height to 96 keeps a long rules list from growing the card;
        // extra lines scroll instead.
        prefHeight = 96.0
        minHeight = 96.0
        maxHeight = 96.0
        // Text wraps to the fitted width, so a horizontal scrollbar would never be needed.
        hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
    }

    val node: Node =
        AuthUi.screen(
            AuthUi.card(
                440.0,
                200.0,
                AuthUi.heading("Create your account"),
                user,
                email,
                pass,
                pass2,
                rulesBox,
                accept,
                create,
                message,
                AuthUi.linkRow(back),
            ).apply {
                spacing = 10.0
            },
        )
}
