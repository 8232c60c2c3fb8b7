package ixsaza.launcher

/**
 * One world the launcher can connect to. A **whitelist** world is only shown to accounts
 * on the allowed list (see [Worlds.visible]).
 */
data class WorldEntry(
    val id: Int,
    val host: String,
    val name: String,
    val whitelist: Boolean,
    /** Base URL of this world's own admin API, or null when it has none. */
    val api: String? = null,
) {
    /**
     * Currently identical to [name]; callers that show a world can use this without depending on
     * the raw name.
     */
    val label: String get() = name
}
