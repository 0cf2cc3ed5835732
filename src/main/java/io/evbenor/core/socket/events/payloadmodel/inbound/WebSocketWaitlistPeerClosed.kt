package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A waiting peer left the waiting room before it was admitted or refused.
 */
@Serializable
data class WebSocketWaitlistPeerClosed(
    val id: String? = null,
) : BasePayloadModel()
