package io.evbenor.core.listeners

/**
 * Changes of one participant, registered on that participant.
 */
interface DyteParticipantUpdateListener {
    fun onAudioUpdate(isEnabled: Boolean) {}
    fun onVideoUpdate(isEnabled: Boolean) {}
    fun onPinned() {}
    fun onUnpinned() {}

    /**
     * Any other change of the participant, such as a screen share starting or ending.
     */
    fun onUpdate() {}
}
