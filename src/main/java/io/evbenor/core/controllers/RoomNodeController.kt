/*
 * Takes the local participant into a room over the socket. init fetches ICE servers once on
 * serialScope. joinRoom, also on serialScope, sends requests in a fixed order: room state, router
 * RTP capabilities, join, then one receive and one send WebRTC transport. Each reply is parsed
 * into a lateinit field, and those fields are shared: connectProducerTransport reads the
 * send-transport model written by joinRoom. Results go to the participant, plugin, waitlist, meta,
 * self, polls and chat controllers, and progress is reported as eventController events.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class RoomNodeController(controllerContainer: IControllerContainer) :
    IRoomNodeController,
    BaseController(controllerContainer) {
    private lateinit var jsonParser: Json
    /**
     * Set only when init's fetch succeeds, and read when both transports are created in joinRoom.
     */
    private lateinit var iceServers: List<IceServerData>
    /**
     * Kept from the GET_ROOM_STATE reply but handed to the participant and plugin controllers only
     * after both transports exist.
     */
    private lateinit var roomState: WebSocketRoomStateModel
    private lateinit var joinRoom: WebSocketJoinRoomModel
    /**
     * Used twice: sent back inside the join payload, and later serialized to a string and loaded
     * into the media-soup utilities.
     */
    private lateinit var routerCapabilities: RouterCapabilitiesModel
    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    /**
     * Written in joinRoom after the send transport is requested; connectProducerTransport
     * dereferences it, so calling that first throws UninitializedPropertyAccessException.
     */
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel


    override fun init() {
        // Reuses the API service's Json instance, so payloads sent over the socket are encoded
        // with the same configuration as API calls.
        jsonParser = BaseApiService.json
        // A failed fetch is only logged and leaves iceServers uninitialised. Transport creation in
        // joinRoom then throws UninitializedPropertyAccessException, which its catch reports as
        // OnMeetingRoomJoinFailed.
        // runBlocking holds the serial thread until the fetch ends, so a joinRoom queued meanwhile
        // can not run at the fetch's suspension point and find iceServers unset.
        serialScope.launch {
            try {
                iceServers = runBlocking { getICEServers() }
            } catch (e: Exception) {
                // Only the message is logged; there is no retry, so iceServers stays unset for the
                // rest of this controller's life.
                controllerContainer.loggerController.traceError("error in getting ice servers ${e.message}")
            }
        }
    }

    /**
     * OnMeetingRoomJoinStarted is fired on the caller's thread before anything else. The rest is
     * queued on serialScope, and the method returns without waiting for it.
     */
    override fun joinRoom() {
        controllerContainer.loggerController.traceLog("join room started")
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        serialScope.launch {
            // The socket join runs only when shouldShowSetupScreen() returns true; otherwise the
            // else branch reports the room joined and the meta updated without sending any
            // request.
            if (controllerContainer.selfController.self.shouldShowSetupScreen()) {
                controllerContainer.loggerController.traceLog("join room started")
                try {
                    // Requests go out one after another in this order, because the join payload
                    // needs the router capabilities and transports are only created once the join
                    // reply shows the participant is not waitlisted.
                    val roomStateResponse =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.GET_ROOM_STATE,
                            null
                        )
                    val roomStateParsedResponse: BasePayloadModel =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            roomStateResponse
                        )
                    // A payload of another type makes this cast throw ClassCastException, which
                    // the catch below turns into OnMeetingRoomJoinFailed; the same holds for every
                    // cast in this method.
                    roomState =
                        roomStateParsedResponse.payload as WebSocketRoomStateModel
                    controllerContainer.loggerController.traceLog("room state received")

                    val routerCapabilitiesResponse =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES,
                            null
                        )
                    val routerCapabilitiesParsedResponse: BasePayloadModel =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            routerCapabilitiesResponse
                        )
                    routerCapabilities =
                        routerCapabilitiesParsedResponse.payload as RouterCapabilitiesModel
                    controllerContainer.loggerController.traceLog(
                        "received and" +
                                " processed router capabilities"
                    )
                    // The join payload carries a device descriptor, the self name and the router
                    // capabilities received just above.
                    val joinRoomPayload =
                        JoinRoomPayloadRequestModel().apply {
                            device = Device(
                                flag = true,
                                name = "mobile-core",
                                version = controllerContainer.platformUtilsProvider.platformUtils.osName,
                                sdkVersion = controllerContainer.platformUtilsProvider.platformUtils.osVersion
                            )

                            displayName = controllerContainer.selfController.self.name
                            rtpCapabilities = routerCapabilities
                        }
                    val payload = jsonParser.encodeToJsonElement(joinRoomPayload)
                    val joinRoomResponse =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.JOIN_ROOM,
                            payload
                        )
                    val joinRoomParsedResponse: BasePayloadModel =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            joinRoomResponse
                        )
                    joinRoom =
                        joinRoomParsedResponse.payload as WebSocketJoinRoomModel
                    controllerContainer.loggerController.traceLog("join room done!")
                    // Waitlisted participants stop here until they are admitted
                    if (joinRoom.waitlisted == true) {
                        controllerContainer.loggerController.traceLog("aww snap, I'm in waiting room!")
                        controllerContainer.selfController.self._waitListStatus = WaitListStatus.WAITING
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnSelfWaitListStatusUpdate(
                                WaitListStatus.WAITING
                            )
                        )

                        // Returning here leaves no transports created and
                        // webRtcCreateTransportModelProducer unset, so connectProducerTransport
                        // would throw for a participant who is still waiting.
                        return@launch
                    }

                    (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)
                        ?.loadRouterRtpCapabilities(
                            jsonParser.encodeToString(RouterCapabilitiesModel.serializer(), routerCapabilities),
                        )

                    controllerContainer.loggerController.traceLog("loaded router rtp capabilities into media soup device")

                    // The three flags choose the transport kind: (false, false, true) here feeds
                    // createWebRtcTransportRecv, and (false, true, false) below feeds
                    // createWebRtcTransportProd.
                    val createWebRTCTransportResponseConsumer =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                            jsonParser.encodeToJsonElement(
                                CreateWebRTCTransportPayloadRequestModel(
                                    false,
                                    false,
                                    true
                                )
                            )
                        )

                    webRtcCreateTransportModelConsumer =
                        (controllerContainer.socketMessageResponseParser.parseResponse(
                            createWebRTCTransportResponseConsumer
                        ).payload as WebRtcCreateTransportModel)

                    (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)
                        ?.createWebRtcTransportRecv(
                            webRtcCreateTransportModelConsumer,
                            iceServers,
                        )


                    controllerContainer.loggerController.traceLog("created receive transport")

                    val createWebRTCTransportResponseProducer =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                            jsonParser.encodeToJsonElement(
                                CreateWebRTCTransportPayloadRequestModel(
                                    false,
                                    true,
                                    false
                                )
                            )
                        )

                    webRtcCreateTransportModelProducer =
                        (controllerContainer.socketMessageResponseParser.parseResponse(
                            createWebRTCTransportResponseProducer
                        ).payload as WebRtcCreateTransportModel)

                    (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)
                        ?.createWebRtcTransportProd(
                            webRtcCreateTransportModelProducer,
                            iceServers,
                        )


                    controllerContainer.loggerController.traceLog("created produce transport")

                    // The send transport is always created, but it is connected here only when the
                    // preset allows publishing audio or video.
                    if (
                        controllerContainer.presetController.canPublishAudio() ||
                        controllerContainer.presetController.canPublishVideo()
                    ) {
                        connectProducerTransport()
                    }

                    // Room state is applied only after both transports exist, and before the join
                    // reply is handed on; the participant controller receives each one before the
                    // plugin and waitlist controllers do.
                    controllerContainer.participantController.handleRoomState(roomState)
                    controllerContainer.pluginsController.handleRoomState(roomState)

                    controllerContainer.loggerController.traceLog("room state processed")
                    controllerContainer.participantController.handleRoomJoined(joinRoom)
                    controllerContainer.waitlistController.handleRoomJoined(joinRoom)
                    // startedAt!! throws NullPointerException when the join reply lacks it, and
                    // the catch then reports a join failure even though both transports are
                    // already set up.
                    controllerContainer.metaController.setMeetingStartedTimestamp(
                        joinRoom.startedAt!!
                    )


                    controllerContainer.loggerController.traceLog("can produce audio ? ${controllerContainer.presetController.canPublishAudio()} }" +
                            " video ? ${controllerContainer.presetController.canPublishVideo()}"
                    )

                    // Only the second element of the pair is used, as the self video track;
                    // without media-soup utilities both elements are null, so the video track
                    // becomes null.
                    val selfTracks =
                        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.selfTrack
                            ?: Pair(null, null)

                    controllerContainer.selfController.self._videoTrack = selfTracks.second

                    // onEnteredInRoom runs before OnMeetingRoomJoined is fired, so listeners of
                    // that event see self after it has entered the room.
                    controllerContainer.selfController.onEnteredInRoom()

                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoined(
                            controllerContainer.selfController.self
                        )
                    )
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
                    controllerContainer.loggerController.traceLog("joined!")

                    // Permissions are checked only after the joined event; a missing camera or
                    // microphone permission adds a separate event but does not undo the join.
                    if (!controllerContainer.permissionController.isPermissionGranted(
                            PermissionType.CAMERA
                        )
                    ) {
                        controllerContainer.loggerController.traceLog("joined without camera permission")
                        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission)
                    }

                    if (!controllerContainer.permissionController.isPermissionGranted(
                            PermissionType.MICROPHONE
                        )
                    ) {
                        controllerContainer.loggerController.traceLog("joined without microphone permission")
                        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutMicPermission)
                    }

                    // Polls and chat are loaded only after the joined events have been fired.
                    controllerContainer.pollsController.loadPolls()
                    controllerContainer.chatController.loadChatMessages()

                    controllerContainer.platformUtilsProvider.mediaUtils.routeAudioFromSpeakerphone()
                    // This is the last step, so an exception from the loads, the audio routing or
                    // setPage still fires OnMeetingRoomJoinFailed after OnMeetingRoomJoined was
                    // already sent.
                    controllerContainer.participantController.setPage(0)
                } catch (e: Exception) {
                    e.printStackTrace()
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinFailed(
                            e
                        )
                    )
                }
            } else {
                // In this branch no socket request is made, no transport exists and no lateinit
                // field is set, yet the same two success events are fired.
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoined(
                        controllerContainer.selfController.self
                    )
                )
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
            }
        }
    }

    /**
     * Needs a joinRoom that got past the send-transport request; id!! throws NullPointerException
     * if the server reply left id null.
     */
    override fun connectProducerTransport() {
        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.connectTransport(
            webRtcCreateTransportModelProducer.id!!,
            true,
        )
    }

    /**
     * The !! turns a missing iceServers list into NullPointerException, which init's catch logs
     * like any other fetch failure.
     */
    private suspend fun getICEServers(): List<IceServerData> {
        return controllerContainer.apiClient.getICEServers().iceServers!!
    }
}
