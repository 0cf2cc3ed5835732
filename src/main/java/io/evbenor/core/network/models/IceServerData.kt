package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * One STUN or TURN server handed to the SFU transports.
 */
@Serializable
data class IceServerData(
    val urls: String,
    val username: String? = null,
    val credential: String? = null,
)

@Serializable
data class IceServersResponse(
    val iceServers: List<IceServerData>? = null,
)
