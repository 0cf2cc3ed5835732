package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * One option of a poll with the votes it got so far; [count] is the number of votes.
 */
@Serializable
data class WebSocketPollOption(
    val text: String,
    val votes: List<WebSocketPollVote> = emptyList(),
    val count: Int = 0,
)
