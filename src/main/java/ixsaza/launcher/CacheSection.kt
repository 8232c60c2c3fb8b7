package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Секция кэша: версия, базовый адрес, размер чанка и список файлов.
 */
@Serializable
data class CacheSection(
    val version: String,
    val baseUrl: String,
    val chunkSize: Int,
    val files: List<CacheFile>,
)
