package ixsaza.launcher

import kotlinx.serialization.Serializable

/** Un archivo del manifest. */
@Serializable
data class ManifestFile(
    val path: String,
    val sha256: String,
    val size: Long,
    val url: String
)
