package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller

class DytePoll internal constructor(private val controller: Controller) {
    /**
     * Read from pollsController on every access, so it always shows the current polls.
     */
    val polls: List<DytePollMessage> get() = controller.pollsController.polls

    /**
     * Creates a poll. Throws UnsupportedOperationException without the permission to create
     * polls.
     */
    @Throws(Exception::class)
    fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean) =
        controller.pollsController.create(question, options.toMutableList(), anonymous, hideVotes)

    /**
     * Votes for [pollOption] of [pollMessage]. Throws UnsupportedOperationException without the
     * permission to vote.
     */
    @Throws(Exception::class)
    fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption) =
        controller.pollsController.vote(pollMessage, pollOption)
}
