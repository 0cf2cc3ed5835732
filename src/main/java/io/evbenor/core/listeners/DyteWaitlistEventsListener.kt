package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * Participants entering and leaving the waiting room. Accepted and rejected also fire for the
 * local participant when it was the one waiting.
 */
interface DyteWaitlistEventsListener {
    fun onWaitListPeerJoined(participant: DyteMeetingParticipant) {}
    fun onWaitListPeerAccepted(participant: DyteMeetingParticipant) {}
    fun onWaitListPeerRejected(participant: DyteMeetingParticipant) {}
    fun onWaitListPeerClosed(participant: DyteMeetingParticipant) {}
}
