/*
 * Carries a username, a token and its lifetime in seconds as one serializable value.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Property names serve as the field names kotlinx.serialization reads and writes.
 */
@Serializable
data class PlayResponse(val username: String, val token: String, val expiresInSeconds: Long)
