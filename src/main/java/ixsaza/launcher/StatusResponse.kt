package ixsaza.launcher

import kotlinx.serialization.Serializable

/** The server's status reply: whether it is online and, optionally, how many players are on. */
@Serializable
data class StatusResponse(
    val online: Boolean,
    val players: Int? = null,
)
