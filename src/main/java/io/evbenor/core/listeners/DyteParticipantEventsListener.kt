/*
 * Callbacks for changes among the other participants. Every method has an empty default body, so
 * an implementer overrides only the events it needs.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * Changes of the other participants in the room.
 */
interface DyteParticipantEventsListener {
    fun onPeerJoin(participant: DyteMeetingParticipant) {}
    fun onPeerLeft(participant: DyteMeetingParticipant) {}
    fun onPeerAudioUpdate(participant: DyteMeetingParticipant) {}
    fun onPeerVideoUpdate(participant: DyteMeetingParticipant) {}
    fun onPeerPinned(participant: DyteMeetingParticipant) {}
    fun onPeerUnpinned(participant: DyteMeetingParticipant) {}
    fun onActiveSpeakerChanged(participant: DyteMeetingParticipant) {}
    fun onNoActiveSpeaker() {}
    /**
     * Receives the whole new list of active participants, not just the ones that changed.
     */
    fun onActiveParticipantsChanged(active: List<DyteMeetingParticipant>) {}
    fun onPeerScreenShareStarted(participant: DyteMeetingParticipant) {}
    fun onPeerScreenShareEnded(participant: DyteMeetingParticipant) {}
}
