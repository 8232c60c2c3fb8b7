/*
 * Builds a scrollable JavaFX tab that shows a loading line, then either a "No connection" message
 * with a retry action or a roadmap page. The page is built from a RoadmapResult, in this order: an
 * overall hero panel, a two-column grid of areas, an optional "Planned next" list and a link to
 * the full roadmap. Both showLoading and setRoadmap replace every child of one shared VBox, so
 * they can be called again in any order. The retry handler is read only when setRoadmap(null)
 * runs, so it has to be assigned before that call.
 */
package ixsaza.launcher

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * The Roadmap tab: an overall percentage up top, the big areas with their
 * completion, a short "planned next" list, and a link out to the full roadmap.
 */
class RoadmapTab(private val host: LobbyHost) {

    /**
     * This single container is the one wrapped by node, so swapping its children updates what is
     * shown without rebuilding node.
     */
    private val content = VBox(14.0).apply { padding = Insets(0.0, 8.0, 0.0, 0.0) }

    /** The visible part of the tab: the content, made scrollable. */
    val node: Node = scrolling(content)

    /** Offered as the retry action when the roadmap could not be loaded. */
    var onRetry: (() -> Unit)? = null

    /**
     * Without this the tab would start empty until setRoadmap is first called.
     */
    init {
        showLoading()
    }

    fun showLoading() {
        content.children.setAll(Label("Loading the roadmap...").apply { styleClass.add("status") })
    }

    /**
     * A null result means nothing is available, not even a cached copy. The current onRetry value
     * is captured into the message, so a handler set afterwards is not used until the next null
     * call.
     */
    fun setRoadmap(result: RoadmapResult?) {
        if (result == null) {
            content.children.setAll(message(
                "No connection",
                "The roadmap could not be loaded. Check your internet connection and try " +
                    "again; it is saved on your computer once it has loaded.",
                onRetry))
            return
        }
        val r = result.roadmap
        val page = mutableListOf<Node>(hero(r, result.fromCache), areasGrid(r))
        // The planned list is left out entirely when the spotlight is empty, so no empty panel
        // appears.
        if (r.spotlight.isNotEmpty()) page += planned(r)
        page += openFull()
        content.children.setAll(page)
    }

    // ── percentage bars ───────────────────────────────────────────────
    private fun bar(percent: Int, height: Double) = ProgressBar(percent.coerceIn(0, 100) / 100.0).apply {
        maxWidth = Double.MAX_VALUE
        prefHeight = height
        minHeight = height
    }

    // ── hero: one overall number and its caption ──────────────────────
    private fun hero(r: Roadmap, fromCache: Boolean): Node {
        val number = Label("${r.overall.percent}%").apply {
            styleClass.add("rm-big")
            minWidth = 96.0
        }
        val side = VBox(8.0,
            bar(r.overall.percent, 12.0),
            Label("Overall progress, the average of ${r.areas.size} areas" +
                (if (r.updated.isNotBlank()) ". Updated ${r.updated}." else ".")).apply {
                styleClass.add("status"); isWrapText = true
            }).apply { HBox.setHgrow(this, Priority.ALWAYS); alignment = Pos.CENTER_LEFT }

        val rows = mutableListOf<Node>(HBox(18.0, number, side).apply { alignment = Pos.CENTER_LEFT })
        // Shown under the number row only when the data came from the saved copy.
        if (fromCache) rows += Label(
            "No connection: showing the copy saved on your computer.").apply { styleClass.add("hint") }
        return VBox(8.0, *rows.toTypedArray()).apply { styleClass.add("panel") }
    }

    // ── the areas: two columns of name, bar and amount ────────────────
    private fun areasGrid(r: Roadmap): Node {
        val grid = GridPane().apply { hgap = 24.0; vgap = 12.0 }
        grid.columnConstraints.setAll(
            ColumnConstraints().apply { percentWidth = 50.0 },
            ColumnConstraints().apply { percentWidth = 50.0 })
        // Areas fill the grid row by row: index 0 goes to column 0 row 0, index 1 to column 1 row
        // 0, and index 4 to column 0 row 2.
        r.areas.forEachIndexed { i, a -> grid.add(area(a), i % 2, i / 2) }
        return VBox(10.0,
            Label("The big areas").apply { styleClass.add("section-title") },
            grid).apply { styleClass.add("panel") }
    }

    private fun area(a: RoadmapArea): Node {
        val name = Label(a.title).apply {
            styleClass.add("area-name"); minWidth = 0.0; maxWidth = Double.MAX_VALUE; isWrapText = false
        }
        val head = HBox(8.0,
            name,
            Region().apply { HBox.setHgrow(this, Priority.ALWAYS) },
            statusBadge(a.status),
            Label("${a.percent}%").apply { styleClass.add("area-pct") }).apply {
            alignment = Pos.CENTER_LEFT
        }
        // With minWidth 0 and no wrapping, the title can shrink to a single line when space is
        // tight instead of forcing the row wider.
        HBox.setHgrow(name, Priority.SOMETIMES)

        val rows = mutableListOf<Node>(head, bar(a.percent, 8.0))
        if (a.basis.isNotBlank())
            rows += Label(a.basis + (if (a.estimate) " (estimate)" else "")).apply {
                styleClass.add("hint"); isWrapText = true; maxWidth = Double.MAX_VALUE
            }
        return VBox(5.0, *rows.toTypedArray())
    }

    /** A badge with the short word for a status, styled per status. */
    private fun statusBadge(status: String): Label {
        // An unknown key is shown as it is, and its style class is still badge-<key>.
        val label = STATUS[status] ?: status
        return Label(label).apply { styleClass.addAll("badge", "badge-$status") }
    }

    // ── planned next: the short spotlight list ────────────────────────
    private fun planned(r: Roadmap): Node {
        val items = r.spotlight.mapIndexed { i, s ->
            HBox(10.0,
                Label((i + 1).toString()).apply {
                    styleClass.add("num-dot"); minWidth = 22.0; minHeight = 22.0; alignment = Pos.CENTER
                },
                Label((r.areaTitle(s.area).let { if (it.isNotBlank()) "${it.uppercase()}  " else "" }) +
                    s.text).apply { isWrapText = true; maxWidth = Double.MAX_VALUE }
                    .also { HBox.setHgrow(it, Priority.ALWAYS) }
            ).apply { alignment = Pos.TOP_LEFT }
        }
        return VBox(8.0,
            Label("Planned next").apply { styleClass.add("section-title") },
            *items.toTypedArray()).apply { styleClass.add("panel") }
    }

    // ── link out to the full roadmap page ─────────────────────────────
    private fun openFull(): Node {
        val link = Hyperlink("Open full roadmap").apply {
            styleClass.add("view-all")
            // Trailing slashes are trimmed first, so a base ending in "/" still gives exactly one
            // slash before roadmap.html.
            setOnAction { host.open("${host.websiteUrl.trimEnd('/')}/roadmap.html") }
        }
        return HBox(link)
    }

    companion object {
        // Status keys mapped to the short word shown on the badge.
        val STATUS = mapOf(
            "done" to "Done", "progress" to "In progress",
            "planned" to "Planned", "parked" to "Parked")
    }
}
