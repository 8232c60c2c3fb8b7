package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * One release's "What's New" announcement.
 */
@Serializable data class WhatsNewRelease(
    val date: String = "", val label: String = "",
    val groups: List<WhatsNewGroup> = emptyList(),
    val image: String = "", val update: String = "",
    val player: List<WhatsNewGroup> = emptyList(), val url: String = "",
)
