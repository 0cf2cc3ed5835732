/*
 * Exposes the meeting's identity, credentials, room details and session flags as properties, and
 * sets participant info and the start timestamp through methods.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

interface IMetaController {
    val displayName: String
    val authToken: String
    val orgId: String
    /**
     * Only meetingTitle and roomUuid are writable through this interface; every other property is
     * read-only here.
     */
    var meetingTitle: String
    val baseUrl: String
    val roomName: String
    val peerId: String
    val meetingId: String
    val isWebinar: Boolean
    val isGroupCall: Boolean
    val isAudioEnabled: Boolean
    val isVideoEnabled: Boolean
    val roomType: String
    val meetingStartedTimestamp: String
    val isV2AuthToken: Boolean
    var roomUuid: String

    fun setParticipantInfo(participantInfo: ParticipantInfo)

    /**
     * Takes a String timestamp, the same type that meetingStartedTimestamp exposes.
     */
    fun setMeetingStartedTimestamp(timestamp: String)
}
