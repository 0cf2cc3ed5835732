package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The peer with this id was added to, or refused from, the stage.
 */
@Serializable
data class WebSocketWebinarStagePeer(
    val id: String,
) : BasePayloadModel()
