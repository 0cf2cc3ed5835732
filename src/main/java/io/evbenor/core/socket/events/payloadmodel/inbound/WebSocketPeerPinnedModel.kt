package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The pinned peer changed; a null peerId means nobody is pinned any more.
 */
@Serializable
data class WebSocketPeerPinnedModel(
    val peerId: String? = null,
) : BasePayloadModel()
