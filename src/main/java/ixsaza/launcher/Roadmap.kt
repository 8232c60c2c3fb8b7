package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * The build-status snapshot the launcher's Roadmap screen renders.
 *
 * Every field has a default, so a partial document still decodes.
 */
@Serializable
data class Roadmap(
    val updated: String = "",
    val overall: RoadmapOverall = RoadmapOverall(),
    /** The headline beats; each refers to an area by id. */
    val spotlight: List<RoadmapSpot> = emptyList(),
    /** Structured areas, looked up by id from the spotlight. */
    val areas: List<RoadmapArea> = emptyList(),
) {
    /** Resolve an area id to its title (empty if unknown). */
    fun areaTitle(id: String): String = areas.firstOrNull { it.id == id }?.title ?: ""
}
