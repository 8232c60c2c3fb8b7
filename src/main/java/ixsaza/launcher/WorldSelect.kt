package ixsaza.launcher

/**
 * Decides which worlds an account may see and which one is used:
 *  - An **owner's or co-owner's** effective choice is the remembered world, when it is still
 *    in their visible list.
 *  - Everyone else, and an owner without a usable remembered world, gets the first visible world.
 */
object WorldSelect {
    /** Ranks that may swap worlds (owner and co-owner). */
    private val RANKS = setOf("owner", "coowner")

    /** True when the account may switch worlds: an owner/co-owner with more than one visible world to pick from. */
    fun canChoose(rank: String?, visible: List<WorldEntry>): Boolean =
        rank?.trim()?.lowercase() in RANKS && visible.size > 1

    /**
     * The worlds an account sees. A plain world is open to all; a **whitelist-only** world is
     * shown only when one of [names] is on the allowed list (case-insensitive). If nothing would
     * show at all, the first world still does, so a user is never locked out.
     */
    fun visibleFor(
        all: List<WorldEntry>,
        names: Collection<String?>,
        allowed: Set<String>,
    ): List<WorldEntry> {
        // Any one matching name unlocks whitelist worlds; null names are skipped, and [allowed] is
        // expected to hold lower-cased entries because only the name side is lower-cased.
        val filtered = all.filter { !it.whitelist || names.any { n -> n != null && n.lowercase() in allowed } }
        // With an empty [all] this stays empty, so callers must still handle no world.
        return filtered.ifEmpty { all.take(1) }
    }

    /** The world this account is at: the one they remember if permitted, otherwise the first listed world. */
    fun effective(rank: String?, visible: List<WorldEntry>, rememberedId: Int?): WorldEntry? =
        if (canChoose(rank, visible)) {
            // A remembered id that is null or no longer visible falls back to the first visible
            // world.
            visible.firstOrNull { it.id == rememberedId } ?: visible.firstOrNull()
        } else {
            // Ignores the remembered id entirely, so a stale choice from an earlier owner rank has
            // no effect.
            visible.firstOrNull()
        }

    /** A calm, one-line message when the selected world's server cannot be reached. */
    fun unreachable(world: WorldEntry): String =
        "${world.name} is not reachable: is the test server running?"
}
