package ixsaza.launcher

/** Orders characters by their `lastLogin` string; a character without one
 *  compares as an empty string. */
val characterLastLoginComparator: Comparator<CharacterInfo> = compareBy { it.lastLogin ?: "" }
