package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * Marks peers that take no visible part in the meeting.
 */
@Serializable
data class WebSocketPeerFlags(
    val recorder: Boolean? = null,
    val hiddenParticipant: Boolean? = null,
)
