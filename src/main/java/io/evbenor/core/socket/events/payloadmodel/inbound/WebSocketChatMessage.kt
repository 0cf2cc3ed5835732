package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * One chat message as it crosses the wire. [type] is "text", "image" or "file": a text message
 * carries [message], an image carries [link], a file carries [link], [name] and [size].
 * [id] is the message id and [time] its creation time, both set by the server.
 */
@Serializable
data class WebSocketChatMessage(
    val id: String? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val type: String? = null,
    val message: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val time: String? = null,
    val pluginId: String? = null,
) : BasePayloadModel()
