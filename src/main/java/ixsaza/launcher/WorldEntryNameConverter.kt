package ixsaza.launcher

import javafx.util.StringConverter

/** Shows a world by its name; converting back is not supported. */
class WorldEntryNameConverter : StringConverter<WorldEntry>() {
    override fun toString(w: WorldEntry?) = w?.name ?: ""
    /**
     * Always null, so the converter suits display-only controls.
     */
    override fun fromString(s: String?): WorldEntry? = null
}
