package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A paused consumer was resumed.
 */
@Serializable
data class WebSocketConsumerResumedModel(
    val id: String,
    val peerId: String? = null,
    val kind: String? = null,
) : BasePayloadModel()
