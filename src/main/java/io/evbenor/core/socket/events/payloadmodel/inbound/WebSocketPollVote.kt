package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * One vote on a poll option: the voter's peer id and display name.
 */
@Serializable
data class WebSocketPollVote(
    val id: String,
    val name: String? = null,
)
