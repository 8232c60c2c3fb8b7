package ixsaza.launcher

import javafx.scene.image.Image

/**
 * `link` is handed to the banner's link opener when the middle of the hero is clicked; blank
 * means the slide is not clickable.
 */
class HeroSlide(val image: Image, val link: String = "")
