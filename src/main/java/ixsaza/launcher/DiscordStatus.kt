/*
 * Serializable link state; name is optional and defaults to null.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class DiscordStatus(val linked: Boolean, val name: String? = null)
