package ixsaza.launcher

import kotlinx.serialization.Serializable

/** Sent as JSON to create a character with its game and xp mode. */
@Serializable
data class CreateCharacterRequest(val name: String, val gameMode: String, val xpMode: String)
