/*
 * Kotlinx-serializable pair of a link code and its expiry in minutes.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
data class LinkCodeResponse(val code: String, val expiresInMinutes: Int)
