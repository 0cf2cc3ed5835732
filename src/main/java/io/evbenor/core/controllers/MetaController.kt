package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

internal class MetaController(
    private val meetingInfo: MeetingInfo,
    controllerContainer: IControllerContainer
) : BaseController(controllerContainer), IMetaController {
    /**
     * Generated once per controller, so getPeerId returns the same id for this instance's whole
     * lifetime.
     */
    private val meetingUserPeerId: String =
        controllerContainer.platformUtilsProvider.platformUtils.uuid

    /**
     * Reading this before setRoomUuid throws UninitializedPropertyAccessException.
     */
    private lateinit var roomUuid: String

    /**
     * Display name, org id, room type, isWebinar and isGroupCall all throw until
     * setParticipantInfo has been called.
     */
    private lateinit var participantInfo: ParticipantInfo


    override fun getDisplayName(): String {
        return participantInfo.name
    }

    override fun getRoomName(): String {
        return meetingInfo.roomName
    }

    override fun getAuthToken(): String {
        return meetingInfo.authToken
    }

    override fun getBaseUrl(): String {
        return meetingInfo.baseUrl
    }

    override fun getPeerId(): String {
        return meetingUserPeerId
    }

    override fun getOrgId(): String {
        return participantInfo.organizationId
    }

    override fun getMeetingTitle(): String {
        // A title that was never set reads as an empty string, not null.
        return meetingInfo.meetingTitle ?: ""
    }

    override fun setMeetingTitle(title: String) {
        meetingInfo.meetingTitle = title
    }

    override fun getMeetingStatedTimestamp(): String {
        return meetingInfo.meetingStartedAt ?: ""
    }

    override fun getRoomType(): String {
        return participantInfo.presetInfo.viewType
    }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingInfo.meetingStartedAt = timestamp
    }

    override fun getMeetingId(): String {
        return meetingInfo.roomName
    }

    override fun getRoomUuid(): String {
        return roomUuid
    }

    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid
    }

    override fun isV2AuthToken(): Boolean {
        return meetingInfo.isV2Meeting
    }

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    override fun isWebinar(): Boolean {
        return participantInfo.presetInfo.viewType == "WEBINAR"
    }

    override fun isGroupCall(): Boolean {
        return participantInfo.presetInfo.viewType == "GROUP_CALL"
    }

    override fun isAudioEnabled(): Boolean {
        return meetingInfo.config.enableAudio
    }

    override fun isVideoEnabled(): Boolean {
        return meetingInfo.config.enableAudio
    }

    override fun init() {
        // A meeting id can only be decoded from v2 auth tokens
        meetingInfo.meetingId = controllerContainer.platformUtilsProvider.platformUtils.decodeAuthToken(
            meetingInfo.authToken
        )
        // isV2AuthToken reflects this flag, so it only holds a decoded answer after init has run.
        meetingInfo.isV2Meeting = meetingInfo.meetingId != null
    }

}
