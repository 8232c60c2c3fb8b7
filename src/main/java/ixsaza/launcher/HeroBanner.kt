/*
 * Shows image slides one at a time, each fitted and centered in the region with rounded corners,
 * with arrows and position dots over it. A CarouselState holds the index and timing. setSlides,
 * click and a 500 ms timer drive it using the injected clock, and each change ends in show, which
 * swaps the image and rebuilds the dots. Mouse movement records a hover zone that sets arrow
 * visibility, arrow opacity and the cursor. layoutChildren stores the fitted image rectangle in
 * fitWidth and layoutX, and zoneAt reads those values back.
 */
package ixsaza.launcher

import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.shape.Circle
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import javafx.util.Duration

/**
 * Rotating hero. Shows one slide at a time; [setSlides] starts autoplay, which pauses while the
 * window is unfocused or iconified.
 */
class HeroBanner(
    initial: List<HeroSlide>,
    private val openLink: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) : Region() {

    private val view = ImageView().apply {
        isPreserveRatio = true
        isSmooth = true
    }
    // The clip's rounded corners follow the fitted image because layoutChildren resizes it to the
    // same width and height.
    private val clipShape = Rectangle().apply {
        arcWidth = 20.0
        arcHeight = 20.0
    }
    private val dots = HBox(7.0).apply {
        alignment = Pos.CENTER
        isMouseTransparent = true
    }
    private val leftArrow = arrow("‹")
    private val rightArrow = arrow("›")

    private var slides: List<HeroSlide> = emptyList()
    // A count of 0 marks that no non-empty slide list has been applied yet.
    private var state = CarouselState(count = 0)
    private var hovering: Boolean = false
    private var zone: ClickZone = ClickZone.MIDDLE

    init {
        styleClass += "hero-frame"
        minWidth = 0.0
        minHeight = 0.0
        // A tiny preferred size lets the parent decide the banner's size, and the image scales to
        // whatever space it gets.
        prefWidth = 10.0
        prefHeight = 10.0
        children += listOf(view, leftArrow, rightArrow, dots)
        view.clip = clipShape
        setSlides(initial)

        setOnMouseMoved { hover(it.x) }
        setOnMouseEntered { hover(it.x) }
        setOnMouseExited {
            hovering = false
            updateArrows()
            cursor = Cursor.DEFAULT
        }
        setOnMouseClicked { click(it.x) }

        // This timer is never stopped. Every 500 ms it rechecks window focus and may advance the
        // slide.
        Timeline(KeyFrame(Duration.millis(500.0), { tick() })).apply {
            cycleCount = Animation.INDEFINITE
            play()
        }
    }

    val currentIndex: Int get() = state.index

    private fun arrow(glyph: String) = StackPane(
        Label(glyph).apply { styleClass += "hero-arrow-glyph" },
    ).apply {
        styleClass += "hero-arrow"
        isMouseTransparent = true
        isVisible = false
        minWidth = 38.0; minHeight = 38.0
        prefWidth = 38.0; prefHeight = 38.0
        maxWidth = 38.0; maxHeight = 38.0
    }

    fun setSlides(list: List<HeroSlide>) {
        // An empty list is ignored, so the previous slides stay on screen.
        if (list.isEmpty()) return
        slides = list
        // Only the first non-empty list builds and starts a new state. Later lists pass their size
        // through setCount, so the existing state object is kept.
        if (state.count == 0) state = CarouselState(list.size).also { it.start(clock()) }
        else state.setCount(list.size, clock())
        show()
    }

    /** Next/previous zones step the carousel; the middle opens the slide link (if any). */
    fun click(x: Double) {
        when (zoneAt(x)) {
            ClickZone.NEXT -> {
                state.next(clock()); show()
            }

            ClickZone.PREVIOUS -> {
                state.previous(clock()); show()
            }

            // Nothing happens if there is no slide at the index or its link is blank.
            ClickZone.MIDDLE -> slides.getOrNull(state.index)?.link?.takeIf { it.isNotBlank() }?.let(openLink)
        }
    }

    private fun tick() {
        val w = scene?.window
        // Autoplay counts as away when there is no window, when the window is unfocused, or when
        // it is a minimized Stage.
        val away = if (w != null) !w.isFocused || (w as? Stage)?.isIconified == true else true
        state.setPaused(away, clock())
        if (state.tick(clock())) show()
    }

    private fun show() {
        // coerceIn keeps the lookup inside the list even if the index runs past the last slide.
        view.image = slides[state.index.coerceIn(0, slides.size - 1)].image
        dots.children.setAll(slides.indices.map { i ->
            Circle(4.0).apply {
                styleClass += if (i == state.index) "hero-dot-active" else "hero-dot"
            }
        })
        dots.isVisible = slides.size > 1
        requestLayout()
    }

    /** The click/hover zone for x, within the slide's drawn image bounds. */
    private fun zoneAt(x: Double): ClickZone {
        val w = view.fitWidth
        if (slides.size < 2 && x >= 0) return ClickZone.MIDDLE
        if (w <= 0 || x < view.layoutX || x > view.layoutX + w) return ClickZone.MIDDLE
        // The zone gets the position as a fraction of the drawn image width. For example, layoutX
        // 50, fitWidth 400 and x 150 give 0.25.
        return CarouselState.zone((x - view.layoutX) / w)
    }

    internal fun hover(x: Double) {
        hovering = true
        zone = zoneAt(x)
        updateArrows()
        val clickable = when (zone) {
            ClickZone.PREVIOUS, ClickZone.NEXT -> true
            ClickZone.MIDDLE -> slides.getOrNull(state.index)?.link?.isNotBlank() == true
        }
        cursor = if (clickable) Cursor.HAND else Cursor.DEFAULT
    }

    internal fun updateArrows() {
        val many = slides.size > 1
        leftArrow.isVisible = hovering && many
        rightArrow.isVisible = hovering && many
        // Both arrows show while hovering, and the one under the pointer is fully opaque.
        leftArrow.opacity = if (zone == ClickZone.PREVIOUS) 1.0 else 0.55
        rightArrow.opacity = if (zone == ClickZone.NEXT) 1.0 else 0.55
    }

    override fun layoutChildren() {
        val w = width - snappedLeftInset() - snappedRightInset()
        val h = height - snappedTopInset() - snappedBottomInset()
        val img = view.image
        // With no usable size or image, the previous layout is left as it was.
        if (w <= 0 || h <= 0 || img == null || img.width <= 0 || img.height <= 0) return
        // The smaller ratio keeps the whole image visible. An 800×300 area and a 1600×400 image
        // give scale 0.5, so the image is drawn at 800×200 and placed 50 px down.
        val scale = minOf(w / img.width, h / img.height)
        val fw = img.width * scale
        val fh = img.height * scale
        view.fitWidth = fw
        view.fitHeight = fh
        clipShape.width = fw
        clipShape.height = fh
        val x = snappedLeftInset() + (w - fw) / 2
        val y = snappedTopInset() + (h - fh) / 2
        view.relocate(x, y)

        leftArrow.relocate(x + 10.0, y + (fh - 38.0) / 2)
        // The 38 px arrows sit 10 px inside the image's left and right edges and are centered
        // vertically.
        rightArrow.relocate(x + fw - 10.0 - 38.0, y + (fh - 38.0) / 2)

        val dw = dots.prefWidth(-1.0)
        val dh = dots.prefHeight(-1.0)
        // The dots are centered across the image, 12 px above its bottom edge.
        dots.resizeRelocate(x + (fw - dw) / 2, y + fh - dh - 12.0, dw, dh)
    }
}
