package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A producer was closed on the server.
 */
@Serializable
class WebSocketProducerClosedModel : BasePayloadModel()
