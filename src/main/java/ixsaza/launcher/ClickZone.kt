package ixsaza.launcher

/** Where a click on the banner lands: step back, open the slide's link, or step on. */
enum class ClickZone { PREVIOUS, MIDDLE, NEXT }
