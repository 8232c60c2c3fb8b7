package ixsaza.launcher

/** Current launcher status text and progress bar value. */
object LauncherStatus {
    /**
     * Both fields are volatile so a reader on another thread sees the latest values without
     * locking.
     */
    @Volatile var barText: String = ""

    /** Progress bar value; -1 when idle. */
    @Volatile var bar: Double = -1.0

    fun update(text: String, value: Double) {
        // The two writes are separate, so a reader may briefly see new text with the old value.
        barText = text; bar = value
    }

    fun done() {
        barText = ""; bar = -1.0
    }

    /** `key=value` lines; newlines in text collapse to spaces. */
    fun lines(info: String): String {
        val flat = { s: String -> s.replace('\n', ' ').replace('\r', ' ') }
        return "info=${flat(info)}\nbar=$bar\nbarText=${flat(barText)}\n"
    }

    /**
     * World picker state as flat `world.N=`/`worldid.N=`/`worldhost.N=` lines, preceded by the
     * world count and the selected index.
     */
    fun worldLines(worlds: List<WorldEntry>, selected: Int): String {
        val flat = { s: String -> s.replace('\n', ' ').replace('\r', ' ') }
        // With no worlds this yields only "worlds=0" and the selected index.
        return "worlds=${worlds.size}\n" +
            "world=$selected\n" +
            worlds.mapIndexed { i, w ->
                "world.$i=${flat(w.label)}\nworldid.$i=${w.id}\nworldhost.$i=${flat(w.host)}\n"
            }.joinToString("")
    }

    fun characterLine(c: CharacterInfo): String {
        // Only the first character is capitalised, e.g. "admin" becomes "Admin".
        val rank = c.rank.replaceFirstChar { it.uppercase() }
        return listOf(rank, c.name, LobbyView.modeLabel(c.gameMode), "Total level ${c.totalLevel}")
            .joinToString("  -  ")
    }
}
