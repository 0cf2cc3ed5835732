package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A plugin was disabled in the room.
 */
@Serializable
data class WebSocketPluginDisabled(
    val id: String,
) : BasePayloadModel()
