package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer entered the waiting room (sent to members who may admit it).
 */
@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val name: String,
) : BasePayloadModel()
