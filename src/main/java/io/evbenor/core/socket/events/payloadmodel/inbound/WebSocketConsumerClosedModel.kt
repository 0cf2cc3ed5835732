package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A consumer was closed or paused.
 */
@Serializable
data class WebSocketConsumerClosedModel(
    val id: String,
    val peerId: String? = null,
    val kind: String? = null,
) : BasePayloadModel()
