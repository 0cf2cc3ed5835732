package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePollMessage

/**
 * New polls, and the whole poll list after it changed.
 */
interface DytePollEventsListener {
    fun onNewPoll(poll: DytePollMessage) {}
    fun onPollUpdates(polls: List<DytePollMessage>) {}
}
