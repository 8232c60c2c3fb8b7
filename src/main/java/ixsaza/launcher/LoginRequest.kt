/*
 * Holds a username, password and remember flag as a kotlinx-serializable data class.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String, val remember: Boolean)
