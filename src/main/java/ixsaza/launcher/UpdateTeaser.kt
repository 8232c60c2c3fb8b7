package ixsaza.launcher

/** A short headline card: a title plus a one-line summary. */
data class UpdateTeaser(val title: String, val summary: String)
