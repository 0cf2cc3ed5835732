package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The peers the server picks to be shown first, in order.
 */
@Serializable
data class WebSocketSelectedPeersModel(
    val peerIds: List<String>? = null,
) : BasePayloadModel()
