package ixsaza.launcher

import kotlinx.serialization.Serializable

// Gesamt-Fortschritt.
@Serializable
data class RoadmapOverall(
    val percent: Int = 0,
    val areas: Int = 0,
)
