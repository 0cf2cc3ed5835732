/*
 * Exposes meeting and participant metadata to other controllers, mostly by reading through to the
 * shared MeetingInfo and a ParticipantInfo supplied later. The order of calls matters: init
 * decodes the auth token into meetingInfo.meetingId and sets the v2 flag. setParticipantInfo must
 * also run before any participant-based property is read. The meeting title and start timestamp
 * are written back into meetingInfo, so every holder of that object sees the change. The peer id
 * is generated once per controller and never depends on meetingInfo.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

internal class MetaController(
    private val meetingInfo: MeetingInfo,
    controllerContainer: IControllerContainer
) : BaseController(controllerContainer), IMetaController {
    /**
     * The uuid is read only once, at construction, so every read of peerId on this instance
     * returns the same value.
     */
    private val meetingUserPeerId: String =
        controllerContainer.platformUtilsProvider.platformUtils.uuid

    /**
     * Reading this before it is set throws UninitializedPropertyAccessException.
     */
    override lateinit var roomUuid: String

    /**
     * This is set only by setParticipantInfo. Reading displayName, orgId, roomType, isWebinar or
     * isGroupCall before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var participantInfo: ParticipantInfo


    override val displayName: String
        get() {
            return participantInfo.name
        }

    override val roomName: String
        get() {
            return meetingInfo.roomName
        }

    override val authToken: String
        get() {
            return meetingInfo.authToken
        }

    override val baseUrl: String
        get() {
            return meetingInfo.baseUrl
        }

    override val peerId: String
        get() {
            return meetingUserPeerId
        }

    override val orgId: String
        get() {
            return participantInfo.organizationId
        }

    override var meetingTitle: String
        get() {
            // A null title is returned as an empty string, so callers never receive null.
            return meetingInfo.meetingTitle ?: ""
        }
        set(title) {
            meetingInfo.meetingTitle = title
        }

    override val meetingStartedTimestamp: String
        get() {
            return meetingInfo.meetingStartedAt ?: ""
        }

    override val roomType: String
        get() {
            return participantInfo.presetInfo.viewType
        }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingInfo.meetingStartedAt = timestamp
    }

    override val meetingId: String
        get() {
            return meetingInfo.roomName
        }

    override val isV2AuthToken: Boolean
        get() {
            return meetingInfo.isV2Meeting
        }

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    override val isWebinar: Boolean
        get() {
            // This is an exact, case-sensitive match, so a viewType of "webinar" gives false. Any
            // viewType other than the two checked strings makes both isWebinar and isGroupCall
            // false.
            return participantInfo.presetInfo.viewType == "WEBINAR"
        }

    override val isGroupCall: Boolean
        get() {
            return participantInfo.presetInfo.viewType == "GROUP_CALL"
        }

    override val isAudioEnabled: Boolean
        get() {
            return meetingInfo.config.enableAudio
        }

    override val isVideoEnabled: Boolean
        get() {
            return meetingInfo.config.enableVideo
        }

    override fun init() {
        // A meeting id can only be decoded from v2 auth tokens
        meetingInfo.meetingId = controllerContainer.platformUtilsProvider.platformUtils.decodeAuthToken(
            meetingInfo.authToken
        )
        // The flag is true only when decoding produced a non-null id. Until init runs,
        // isV2AuthToken returns whatever meetingInfo already held.
        meetingInfo.isV2Meeting = meetingInfo.meetingId != null
    }

}
