/*
 * Holds a session string and a username as a kotlinx-serializable data class.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val session: String, val username: String)
