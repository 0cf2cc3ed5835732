package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Data or an event addressed to the plugin with this id. The payload is passed on to the plugin
 * unchanged; a missing payload reads as an empty object.
 */
@Serializable
data class WebSocketPluginEvent(
    val id: String,
    override val payload: JsonObject = JsonObject(emptyMap()),
) : BasePayloadModel()
