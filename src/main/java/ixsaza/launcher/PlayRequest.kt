package ixsaza.launcher

import kotlinx.serialization.Serializable

/** Serializable play request carrying the player's name. */
@Serializable
data class PlayRequest(val name: String)
