package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A producer of this client was created; id is the producer id.
 */
@Serializable
data class WebSocketProducerConnectModel(
    val id: String? = null,
) : BasePayloadModel()
