package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Defaults let a spot with missing fields decode as empty strings.
 */
@Serializable
data class RoadmapSpot(
    val area: String = "",   // метка области ("Мехмар (авто)")
    val text: String = "",   // координаты / ориентиры
)
