package io.evbenor.core.models

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * The room's roster as seen by the local participant. Every read returns a snapshot; the local
 * participant is not in these lists.
 */
class DyteRoomParticipants internal constructor(
    private val joinedSource: () -> List<DyteMeetingParticipant>,
    private val activeSource: () -> List<DyteMeetingParticipant>,
    private val pinnedSource: () -> DyteMeetingParticipant?,
    private val screenSharesSource: () -> List<DyteMeetingParticipant>,
    private val waitlistedSource: () -> List<DyteMeetingParticipant>
) {
    /**
     * Everyone in the room, in join order.
     */
    val joined: List<DyteMeetingParticipant>
        get() = joinedSource().toList()

    /**
     * Participants on the current page of the grid.
     */
    val active: List<DyteMeetingParticipant>
        get() = activeSource().toList()

    /**
     * The pinned participant, or null. It may be the local participant.
     */
    val pinned: DyteMeetingParticipant?
        get() = pinnedSource()

    /**
     * Participants currently sharing their screen.
     */
    val screenshares: List<DyteMeetingParticipant>
        get() = screenSharesSource().toList()

    /**
     * Participants waiting to be admitted; only filled for members who may admit them.
     */
    val waitlisted: List<DyteMeetingParticipant>
        get() = waitlistedSource().toList()
}
