/*
 * Holds the update manifest decoded by kotlinx.serialization.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Only clientVersion is required; missing fields take empty defaults or null.
 */
@Serializable
data class Manifest(
  val clientVersion: String,
  val launcherVersion: String = "",
  val minLauncherVersion: String = "",
  val launcherUrl: String = "",
  val launcherSha256: String = "",
  val files: List<ManifestFile> = emptyList(),
  val cache: CacheSection? = null,
)
