package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer's microphone was muted or unmuted.
 */
@Serializable
data class WebSocketPeerMuteModel(
    val peerId: String? = null,
) : BasePayloadModel()
