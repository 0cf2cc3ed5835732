package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags

/**
 * A remote participant of the meeting (or of its waiting room).
 *
 * peerId, isPinned and customParticipantId fill the base's userId, isHost and clientSpecificId.
 */
class DyteParticipant internal constructor(
    id: String,
    peerId: String,
    name: String,
    picture: String?,
    isPinned: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    controllerContainer: IControllerContainer
) : DyteMeetingParticipant(
    id,
    peerId,
    name,
    picture,
    isPinned,
    customParticipantId,
    flags,
    controllerContainer
)
