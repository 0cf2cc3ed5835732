package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags

/**
 * The local participant.
 */
class DyteSelfParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    controllerContainer: IControllerContainer
) : DyteMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    controllerContainer
) {
    /**
     * NONE until the room join puts this participant in the waiting room.
     */
    internal var _waitListStatus: WaitListStatus = WaitListStatus.NONE

    /**
     * Current waiting-room status of the local participant.
     */
    val waitListStatus: WaitListStatus
        get() = _waitListStatus

    /**
     * Returns false for participants that only watch the room without taking part (a recorder
     * or a hidden view type); those skip the socket join and the media setup.
     */
    fun shouldShowSetupScreen(): Boolean {
        if (flags.hiddenParticipant) return false
        val viewType = controllerContainer.metaController.roomType.uppercase()
        return viewType !in NON_PARTICIPATING_VIEW_TYPES
    }

    /**
     * Turns off the local microphone.
     */
    override fun disableAudio() = controllerContainer.selfController.disableAudio()

    /**
     * Turns off the local camera.
     */
    override fun disableVideo() = controllerContainer.selfController.disableVideo()

    private companion object {
        val NON_PARTICIPATING_VIEW_TYPES = setOf("RECORDER", "HIDDEN")
    }
}
