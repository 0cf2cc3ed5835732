package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A new consumer for a remote producer; rtpParameters is handed to the media layer as is.
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String,
    val peerId: String? = null,
    val producerId: String? = null,
    val kind: String? = null,
    val rtpParameters: JsonElement? = null,
    val appData: ConsumerAppData? = null,
) : BasePayloadModel()
