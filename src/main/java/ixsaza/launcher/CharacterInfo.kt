package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * One character on the account, as the API lists it. A blank rank shows as "Player"; lastLogin
 * is null for a character that never played.
 */
@Serializable
data class CharacterInfo(
    val name: String,
    val rank: String = "",
    val gameMode: String = "",
    val totalLevel: Int = 0,
    val lastLogin: String? = null,
)
