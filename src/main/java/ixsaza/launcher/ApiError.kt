/*
 * Shape of an error reply body; Api reads its error text.
 */
package ixsaza.launcher

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiError(val error: String)
