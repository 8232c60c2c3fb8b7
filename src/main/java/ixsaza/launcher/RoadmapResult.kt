package ixsaza.launcher

/** Ergebnis eines Roadmap-Abrufs: die Roadmap + ob sie aus dem Cache kommt. */
data class RoadmapResult(val roadmap: Roadmap, val fromCache: Boolean)
