package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Record of what the data was seeded from: the game version and the SHA-256 of the .dat file.
 */
@Serializable
data class SeedMarker(val version: String, val datSha256: String)
