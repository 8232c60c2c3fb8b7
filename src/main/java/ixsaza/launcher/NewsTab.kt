package ixsaza.launcher

import javafx.beans.property.SimpleDoubleProperty
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Rectangle

/**
 * The News tab: a scrolling list of the website's news items, one row each.
 * Clicking a row opens its article in the browser.
 */
class NewsTab(private val host: LobbyHost) {

    private val list = VBox(12.0).apply {
        // Right padding keeps rows clear of the scroll bar.
        padding = Insets(0.0, 8.0, 0.0, 0.0)
    }
    val node: Node = scrolling(list)

    /** Invoked when the offline placeholder's Retry button is pressed. */
    var onRetry: (() -> Unit)? = null

    init {
        showLoading()
    }

    /** Shows a transient loading placeholder. */
    fun showLoading() {
        list.children.setAll(
            Label("Loading the news...").apply { styleClass.add("status") },
        )
    }

    /**
     * Renders one row per item in [items]. Null means the fetch failed — shows
     * an offline placeholder with a Retry button instead; an empty list shows
     * a "no news" placeholder.
     */
    fun setItems(items: List<SiteNewsItem>?) {
        if (items == null) {
            list.children.setAll(
                message(
                    "No connection",
                    "The news could not be loaded. Check your internet connection; the Home tab still shows your latest updates.",
                    onRetry,
                ),
            )
            return
        }
        if (items.isEmpty()) {
            list.children.setAll(
                message(
                    "No news yet",
                    "Nothing has been posted yet. Join the Discord to hear first.",
                    null,
                ),
            )
            return
        }
        // setAll replaces every earlier placeholder or row, so repeated calls never accumulate.
        list.children.setAll(items.map { row(it) })
    }

    /**
     * One full-width row: the thumbnail on the left and the copy (bold title,
     * a muted date unless the badge carries it, then the summary) filling the
     * rest; opens the article in the browser on click.
     */
    private fun row(n: SiteNewsItem): Node {
        val picture = ImageView().apply {
            fitWidth = PIC_W
            fitHeight = PIC_H
            // The thumbnail is forced to exactly PIC_W × PIC_H, so images of another aspect ratio
            // are stretched.
            isPreserveRatio = false
            isSmooth = true
        }
        val url = SiteNews.absolute(host.websiteUrl, n.image)
        if (url.isNotBlank()) {
            // Decodes at twice the display size so the picture stays sharp on high-DPI screens;
            // loads in the background, and a malformed URL throws here, so it's caught and the row
            // keeps an empty thumbnail.
            runCatching { picture.image = Image(url, PIC_W * 2.0, PIC_H * 2.0, false, true, true) }
        }
        // The optional badge rides over the thumbnail's corner; rows without
        // one keep the plain date line instead.
        val badge = pictureBadge(n.update, n.date, SimpleDoubleProperty(PIC_W))
        val picStack = StackPane(picture).apply {
            badge?.let(children::add)
            minWidth = PIC_W
            maxWidth = PIC_W
            minHeight = PIC_H
            maxHeight = PIC_H
            styleClass.add("news-pic")
            // The clip rounds the corners of both the picture and the badge; styling alone
            // wouldn't clip the image pixels.
            clip = Rectangle(PIC_W, PIC_H).apply { arcWidth = 14.0; arcHeight = 14.0 }
        }
        val title = Label(n.title).apply {
            styleClass.add("update-title")
            isWrapText = true
            maxWidth = Double.MAX_VALUE
        }
        val date = Label(n.date).apply { styleClass.add("update-date") }
        val summary = Label(n.summary).apply {
            styleClass.add("news-summary")
            isWrapText = true
            maxWidth = Double.MAX_VALUE
        }
        // Badged rows drop the date line.
        val copy = VBox(4.0, title, *(if (badge != null) arrayOf(summary) else arrayOf(date, summary))).apply {
            HBox.setHgrow(this, Priority.ALWAYS)
            // Without a zero minimum width, long titles would set the copy's minimum and push the
            // row wider than the list instead of wrapping.
            minWidth = 0.0
        }
        return HBox(14.0, picStack, copy).apply {
            styleClass.add("news-row")
            alignment = Pos.TOP_LEFT
            // USE_PREF_SIZE caps the row at its preferred height, so the VBox never stretches a
            // row taller than its content.
            maxHeight = Region.USE_PREF_SIZE
            // Rows whose link resolves to a blank string ignore clicks rather than opening an
            // empty page.
            setOnMouseClicked { SiteNews.absolute(host.websiteUrl, n.url).takeIf { it.isNotBlank() }?.let(host::open) }
        }
    }

    companion object {
        // Thumbnail size.
        const val PIC_W = 176.0
        /**
         * 176 × 99 is about a 16:9 ratio.
         */
        const val PIC_H = 99.0
    }
}
