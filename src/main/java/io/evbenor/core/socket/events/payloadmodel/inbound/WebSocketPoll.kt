package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A poll with its current results. The server sends the whole poll again after every vote.
 */
@Serializable
data class WebSocketPoll(
    val id: String,
    val question: String,
    val options: List<WebSocketPollOption> = emptyList(),
    val anonymous: Boolean = false,
    val hideVotes: Boolean = false,
    val createdBy: String? = null,
) : BasePayloadModel()
