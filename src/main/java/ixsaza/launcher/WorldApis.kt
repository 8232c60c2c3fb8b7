package ixsaza.launcher

import java.util.concurrent.ConcurrentHashMap

/**
 * One login per world on its OWN API. Logging in to one world does not
 * unlock the others (each keeps its own accounts), so we try EVERY
 * advertised world with the same credentials, keep the ones that took them,
 * and skip the rest with a log line.
 *
 * Each per-world session is kept so that world can be played without
 * asking for the password again.
 */
class WorldApis(
    private val factory: (String) -> Api = { Api(it) },
) {
    private val apis = ConcurrentHashMap<String, Api>()

    /** Returns the session token to remember per world id, for the worlds
     *  whose account API accepted these credentials. */
    fun loginAll(
        worlds: List<WorldEntry>,
        username: String,
        password: String,
        remember: Boolean,
    ): Map<Int, String> {
        // Stays empty when remember is false, even if every world accepted the login.
        val remembered = HashMap<Int, String>()
        for (w in worlds) {
            // Worlds with no API of their own are skipped, with no log line.
            val url = w.api ?: continue
            val api = factory(url)
            try {
                api.login(username, password, remember)
                apis[url] = api
                // A world that accepted the login but returned no session is kept for play and
                // left out of the returned map.
                if (remember) api.session?.let { remembered[w.id] = it }
            } catch (e: ApiException) {
                // This world's account API refused the login.
                LauncherLog.log("World ${w.id}: no login on its account API (${e.message})")
            }
        }
        return remembered
    }

    /** Put a remembered session back without asking for the password.
     *  True when that world's account API still accepts it. */
    fun restore(world: WorldEntry, session: String): Boolean {
        val url = world.api ?: return false
        val api = factory(url)
        api.session = session
        return try {
            // Listing characters is the check that the session still works; it is not kept in the
            // map unless that succeeds.
            api.characters()
            apis[url] = api
            true
        } catch (_: ApiException) {
            false
        }
    }

    /** This world's session, to remember between launches. */
    fun sessionOf(world: WorldEntry): String? = world.api?.let { apis[it]?.session }

    // Drops every per-world session, so token fails until a login or restore.
    fun forget() = apis.clear()

    /** Play token for this character on this world's own account API; the
     *  character is created there first if the world has not seen it yet. */
    fun token(world: WorldEntry, character: String): String {
        val url = checkNotNull(world.api) { "world ${world.id} has no own API" }
        // Only worlds that logged in or restored in this run have a session here; otherwise the
        // caller gets a 401 ApiException.
        val api = apis[url] ?: throw ApiException("Log in again to use ${world.name}.", 401)
        return try {
            api.play(character).token
        } catch (e: ApiException) {
            // Only a 404 from play leads to creating the character; any other status, or a failure
            // during creation or the second play, goes to the caller.
            if (e.status != 404) throw e
            // 404 = this world has never seen the character: create it, then play.
            api.createCharacter(character, gameMode = PENDING_MODE, xpMode = "adventurer")
            api.play(character).token
        }
    }

    companion object {
        const val PENDING_MODE = "pending"
    }
}
