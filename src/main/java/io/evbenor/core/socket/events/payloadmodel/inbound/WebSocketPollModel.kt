package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A poll that was created or voted on.
 */
@Serializable
data class WebSocketPollModel(
    val poll: WebSocketPoll,
) : BasePayloadModel()
