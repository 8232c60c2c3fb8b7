package ixsaza.launcher

/**
 * Parses a world set spec. Format:
 * **`id;host;name;kind[;api]`** per world, comma-separated. `kind` is `whitelist` for a
 * whitelist-only world; anything else is visible to everyone. The optional 5th `api` is the
 * world's own admin-API base URL; `-` or absent means none. Example:
 * `1;world1.example;World 1;plain;http://world1.example:39000,2;world2.example;World 2;whitelist;-`
 */
object Worlds {
    /** Parse a spec string into entries; skips blank entries. */
    fun parse(spec: String): List<WorldEntry> =
        spec.split(",").mapNotNull { raw ->
            val t = raw.trim()
            if (t.isEmpty()) return@mapNotNull null
            // Fewer than three fields or a non-numeric id throws here and fails the whole parse.
            val p = t.split(";").map { it.trim() }
            // A missing 4th field makes the world plain. E.g. "3;h;W3" gives id 3, not whitelist,
            // no api.
            WorldEntry(p[0].toInt(), p[1], p[2], p.getOrNull(3)?.equals("whitelist", true) == true,
                p.getOrNull(4)?.trimEnd('/')?.takeIf { it.isNotEmpty() && it != "-" })
        }

    /** Which worlds a user may pick: plain worlds for all; whitelist worlds only for listed names (case-insensitive). */
    fun visible(all: List<WorldEntry>, username: String?, allowed: Set<String>): List<WorldEntry> =
        all.filter { !it.whitelist || (username != null && username.lowercase() in allowed) }

}
