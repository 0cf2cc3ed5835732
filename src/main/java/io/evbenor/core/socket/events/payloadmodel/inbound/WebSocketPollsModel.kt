package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Every poll of the room, keyed by poll id.
 */
@Serializable
data class WebSocketPollsModel(
    val polls: Map<String, WebSocketPoll>? = null,
) : BasePayloadModel()
