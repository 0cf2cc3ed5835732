package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * A plugin enabled in the room; enabledBy is the user id of whoever enabled it.
 */
@Serializable
data class RoomPlugin(
    val id: String,
    val enabledBy: String,
)
