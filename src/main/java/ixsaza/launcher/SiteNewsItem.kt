/*
 * Serializable news entry whose fields all default to empty strings, so absent keys still decode.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class SiteNewsItem(
    val title: String = "",
    val date: String = "",
    val summary: String = "",
    val image: String = "",
    val url: String = "",
    val update: String = ""
)
