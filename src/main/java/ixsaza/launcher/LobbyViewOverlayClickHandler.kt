package ixsaza.launcher

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** Clicking the overlay backdrop itself (not its content) closes it. */
internal class LobbyViewOverlayClickHandler(private val owner: LobbyView) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        // Only a click whose target is the backdrop closes it; clicks inside content do not.
        if (it.target == owner.overlay) owner.closeOverlay()
    }
}
