/*
 * Serializable payload pairing a character name with its typed confirmation.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCharacterRequest(val name: String, val confirmName: String)
