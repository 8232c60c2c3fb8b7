/*
 * Serializable record of one file's name, size, SHA-256 digest and chunk list.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class CacheFile(
    val name: String,
    val size: Long,
    val sha256: String,
    val chunks: List<String>
)
