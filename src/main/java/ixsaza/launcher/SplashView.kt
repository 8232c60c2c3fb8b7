/*
 * Builds a centered splash card with a logo, a status label and a progress bar; the label and bar
 * stay public so other code can update them.
 */
package ixsaza.launcher

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

class SplashView {
    val status = Label("Checking for updates...").apply { styleClass += "status" }
    /**
     * The bar is indeterminate until real progress is set.
     */
    val progress = ProgressBar(ProgressBar.INDETERMINATE_PROGRESS).apply { maxWidth = Double.MAX_VALUE; prefHeight = 8.0 }

    val node: Node = AuthUi.screen(
        VBox(14.0, AuthUi.logo(250.0), status, progress).apply {
            styleClass += "auth-card"
            alignment = Pos.CENTER
            maxWidth = 340.0
            // USE_PREF_SIZE caps the card at its preferred height, so it does not stretch
            // vertically.
            maxHeight = Region.USE_PREF_SIZE
        }
    )
}
