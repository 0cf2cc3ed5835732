/*
 * Tracks the room's participants, the pinned participant and the active speaker. The two handle
 * methods take the room-state and join payloads. The on-methods take single peer events: join,
 * leave, mute, pin, speaker, screen share and peer selection. The paging, view and grid methods
 * give the UI what it needs to render participants.
 */
package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

interface IParticipantController {
    val meetingRoomParticipants: DyteRoomParticipants
    /**
     * Both the pinned participant and the active speaker are nullable, so readers must handle
     * there being none.
     */
    val pinnedParticipant: DyteMeetingParticipant?
    val activeSpeaker: DyteMeetingParticipant?

    fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel)
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)

    // Events
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)
    fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel)
    /**
     * Video mute and unmute take consumer closed and resumed payloads, while the audio mute and
     * unmute methods below both take the same peer-mute payload type.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel)
    fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel)
    fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)
    fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)
    fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel)
    fun onPeerUnpinned()
    fun onActiveSpeaker(id: String)
    fun onNoActiveSpeaker()
    /**
     * The screen-share track is typed Any, so an implementation has to cast it to the track type
     * it works with.
     */
    fun onPeerScreenShareStarted(participant: DyteMeetingParticipant, screenshareTrack: Any)
    fun onPeerScreenSharedEnded(participant: DyteMeetingParticipant)
    fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel)

    fun setPage(newPageNumber: Int)
    /**
     * Each participant gets separate views: one from getVideoView for camera video and one from
     * getScreenShareView for screen share, both returned as VideoView.
     */
    fun getVideoView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView
    fun getScreenShareView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView
    fun getGridInfo(): GridInfo
}
