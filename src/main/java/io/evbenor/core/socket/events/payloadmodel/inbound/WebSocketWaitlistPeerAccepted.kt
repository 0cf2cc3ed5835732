package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * This client was admitted from the waiting room.
 */
@Serializable
class WebSocketWaitlistPeerAccepted : BasePayloadModel()
