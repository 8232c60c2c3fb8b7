package ixsaza.launcher

import kotlinx.serialization.Serializable

// Area-Boxen.
@Serializable
data class RoadmapArea(
    val id: String = "",
    val title: String = "",
    val status: String = "progress",
    val text: String = "",
    val percent: Int = 0,
    val basis: String = "",
    val estimate: Boolean = false,
)
