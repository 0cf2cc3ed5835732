package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A plugin was enabled in the room. enabledBy is the user id of the peer that enabled it.
 */
@Serializable
data class WebSocketPluginEnabled(
    val id: String,
    val enabledBy: String,
) : BasePayloadModel()
