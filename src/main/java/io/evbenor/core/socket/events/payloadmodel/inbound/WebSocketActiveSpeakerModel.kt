package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The peer currently speaking.
 */
@Serializable
data class WebSocketActiveSpeakerModel(
    val peerId: String,
) : BasePayloadModel()
