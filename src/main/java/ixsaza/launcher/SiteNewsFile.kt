/*
 * Serializable wrapper for a list of news items; a missing list decodes as empty.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
internal data class SiteNewsFile(val items: List<SiteNewsItem> = emptyList())
