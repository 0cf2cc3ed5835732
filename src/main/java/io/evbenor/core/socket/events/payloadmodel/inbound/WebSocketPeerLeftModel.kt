package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer left the room; id is its peer id.
 */
@Serializable
data class WebSocketPeerLeftModel(
    val id: String? = null,
) : BasePayloadModel()
