package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The room's chat history, oldest first.
 */
@Serializable
data class WebSocketChatMessagesModel(
    val messages: List<WebSocketChatMessage>? = null,
) : BasePayloadModel()
