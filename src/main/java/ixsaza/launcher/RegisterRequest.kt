package ixsaza.launcher

import kotlinx.serialization.Serializable

/**
 * Sent as JSON; email may be null when left unset.
 */
@Serializable
data class RegisterRequest(
    val username: String,
    val email: String?,
    val password: String,
    /** The rules have been read and accepted. */
    val acceptedRules: Boolean,
)
