package ixsaza.launcher

import kotlinx.serialization.Serializable

/** One named group of changes in a release, such as "Skills". */
@Serializable
data class WhatsNewGroup(val name: String = "", val items: List<String> = emptyList())
