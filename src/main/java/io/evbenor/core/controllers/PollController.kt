package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Keeps the meeting's polls, one entry per poll id, in the order they were first seen. Creating
 * and voting only send a request: the poll comes back from the server with its new state.
 */
internal class PollController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPollController {

    override val polls: MutableList<DytePollMessage> = CopyOnWriteArrayList()

    private val lock = Any()

    /**
     * Asks the room node for every poll on serialScope; each one goes through onNewPoll. A failure
     * is logged and leaves the list as it is.
     */
    override fun loadPolls() {
        serialScope.launch {
            try {
                val response = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_POLLS, null)
                val payload = controllerContainer.socketMessageResponseParser.parseResponse(response).payload
                (payload as? WebSocketPollsModel)?.polls?.values?.forEach { onNewPoll(it) }
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("loading polls failed ${e.message}")
            }
        }
    }

    /**
     * A poll with a new id is appended and raises OnNewPoll; a known id replaces the old entry in
     * place and raises OnPollUpdates.
     */
    override fun onNewPoll(websocketPoll: WebSocketPoll) {
        val poll = toPollMessage(websocketPoll)
        val isNew = synchronized(lock) {
            val index = polls.indexOfFirst { it.id == poll.id }
            if (index >= 0) {
                polls[index] = poll
                false
            } else {
                polls.add(poll)
                true
            }
        }
        if (isNew) {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnNewPoll(poll))
        } else {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPollUpdates(polls.toList()))
        }
    }

    /**
     * Throws UnsupportedOperationException without the permission to vote, and
     * IllegalArgumentException when the option is not one of the poll's options.
     */
    override fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption) {
        if (!controllerContainer.presetController.permissions.polls.canVote) throw UnsupportedOperationException("not allowed to vote on polls")
        val index = dytePollMessage.options.indexOf(dytePollOption)
        require(index >= 0) { "option is not part of the poll" }
        val payload = buildJsonObject {
            put("pollId", dytePollMessage.id)
            put("index", index)
        }
        serialScope.launch {
            try {
                controllerContainer.socketController.sendMessage(OutboundMeetingEventType.VOTE_POLL, payload)
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("voting failed ${e.message}")
            }
        }
    }

    /**
     * Throws UnsupportedOperationException without the permission to create polls, and
     * IllegalArgumentException for a blank question or no options.
     */
    override fun create(
        question: String,
        options: MutableList<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        if (!controllerContainer.presetController.permissions.polls.canCreate) throw UnsupportedOperationException("not allowed to create polls")
        require(question.isNotBlank()) { "question can not be empty" }
        require(options.isNotEmpty()) { "a poll needs options" }
        val payload = buildJsonObject {
            put("question", question)
            putJsonArray("options") { options.forEach { add(it) } }
            put("anonymous", anonymous)
            put("hideVotes", hideVotes)
            put("createdBy", controllerContainer.metaController.displayName)
        }
        serialScope.launch {
            try {
                controllerContainer.socketController.sendMessage(OutboundMeetingEventType.NEW_POLL, payload)
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("creating poll failed ${e.message}")
            }
        }
    }

    private fun toPollMessage(websocketPoll: WebSocketPoll) = DytePollMessage(
        id = websocketPoll.id,
        question = websocketPoll.question,
        anonymous = websocketPoll.anonymous,
        hideVotes = websocketPoll.hideVotes,
        createdBy = websocketPoll.createdBy ?: "",
        options = websocketPoll.options.map { option ->
            DytePollOption(
                text = option.text,
                votes = option.votes.map { DytePollVote(it.id, it.name ?: "") },
                count = option.count,
            )
        },
    )
}
