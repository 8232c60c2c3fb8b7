package ixsaza.launcher

/**
 * Release notes: the changes in [groups], how many entries were [hidden],
 * and the [url] of the full changelog.
 */
data class ReleaseNotesView(
    val groups: List<WhatsNewGroup>,
    val hidden: Int,
    val url: String,
)
