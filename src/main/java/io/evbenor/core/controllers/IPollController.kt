/*
 * Holds the meeting's polls in a mutable list exposed to callers. It loads polls, adds one from
 * each socket payload, and lets the user vote or create a poll.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll

interface IPollController {
    val polls: MutableList<DytePollMessage>

    fun loadPolls()

    fun onNewPoll(websocketPoll: WebSocketPoll)

    fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption)

    fun create(
        question: String,
        options: MutableList<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    )
}
