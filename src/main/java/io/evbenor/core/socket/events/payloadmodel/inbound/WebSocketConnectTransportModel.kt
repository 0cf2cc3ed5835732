package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A transport of this client was connected on the server.
 */
@Serializable
class WebSocketConnectTransportModel : BasePayloadModel()
