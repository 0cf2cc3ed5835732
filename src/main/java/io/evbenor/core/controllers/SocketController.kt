/*
 * Opens the meeting's socket connection, reports its lifecycle as meeting-state events, and routes
 * each parsed server message to the controller that owns it. init fetches room-node data on
 * serialScope, builds the connection URL and options, registers handlers, then connects. socket is
 * assigned only inside that coroutine, so the send methods and disconnect fail until it has run.
 * Outbound calls wrap a type and payload into one JSON object, sent under the SEND_MESSAGE event
 * name. Inbound messages go through socketMessageResponseParser, then handleEvent casts each
 * payload and dispatches by type, while isSocketInReconnectState carries reconnect state from the
 * Reconnect handler to the next Connect.
 */
package io.evbenor.core.controllers

import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent
import io.evbenor.core.socket.SocketOptions
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarPresentRequestAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * These keys and VERSION are used both in the URL string and in the SocketOptions map.
 */
private const val QUERY_PARAM_ROOM_URL = "roomURL"
private const val QUERY_PARAM_PEER_ID = "peerId"
private const val QUERY_PARAM_AUTH_TOKEN = "authToken"
private const val QUERY_PARAM_VERSION = "version"
private const val VERSION = "0.5.0"

internal class SocketController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), ISocketController {

    /**
     * Assigned in init's coroutine; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socket: Socket
    /**
     * Set true by Reconnect, passed as the second argument of the next connect state event, then
     * cleared there. So a Connect reports true only when a Reconnect came since the last Connect.
     */
    internal var isSocketInReconnectState: Boolean = false
    override fun init() {
        serialScope.launch {
            // If this call or the requireNotNull below fails, the coroutine ends before socket is
            // assigned.
            val meetingSessionInfo = controllerContainer.apiClient.getRoomNodeData()
            controllerContainer.metaController.meetingTitle = meetingSessionInfo.title
            val roomNodeLink = requireNotNull(meetingSessionInfo.roomNodeLink)
            // Builds the connect URL from the room-node link and query parameters; only the
            // meeting id is URL-encoded.
            val queryParams = getRoomSocketLinkQueryParams(
                roomNodeLink,
                controllerContainer.metaController.peerId,
                controllerContainer.metaController.meetingId,
                controllerContainer.metaController.authToken
            )
            // The same parameters go to SocketOptions as a map. Here the meeting id is not
            // encoded, and both sets carry EIO with value 4.
            val socketQueryParams: HashMap<String, String> = hashMapOf(
                QUERY_PARAM_ROOM_URL to controllerContainer.metaController.meetingId,
                QUERY_PARAM_PEER_ID to controllerContainer.metaController.peerId,
                QUERY_PARAM_AUTH_TOKEN to controllerContainer.metaController.authToken,
                QUERY_PARAM_VERSION to VERSION,
                "EIO" to "4"
            )
            socket = Socket(
                queryParams, SocketOptions(
                    socketQueryParams, SocketOptions.Transport.WEBSOCKET
                )
            ) {
                // Fires on every connect, including after a reconnect, so
                // OnMeetingRoomInitCompleted can be triggered more than once.
                on(SocketEvent.Connect) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "connect",
                            isSocketInReconnectState
                        )
                    )
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
                    println("DyteMobileClient | Controller doInit end")
                    if (isSocketInReconnectState) {
                        isSocketInReconnectState = false
                    }
                }
                // This and the other lifecycle handlers below Connect forward only a fixed state
                // string, with no reconnect flag.
                on(SocketEvent.Connecting){
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "connecting"
                        )
                    )
                }
                on(SocketEvent.Disconnect) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "disconnect"
                        )
                    )
                }
                on(SocketEvent.Error) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "error"
                        )
                    )
                }
                // Only this handler sets the reconnect flag; the next Connect reads it and clears
                // it.
                on(SocketEvent.Reconnect) {
                    isSocketInReconnectState = true
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "reconnect"
                        )
                    )
                }
                on(SocketEvent.ReconnectAttempt) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "reconnect_attempt"
                        )
                    )
                }

                on(SocketEvent.Ping) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "ping"
                        )
                    )
                }
                on(SocketEvent.Pong) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "pong"
                        )
                    )
                }
                on(SocketEvent.Message) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingStateChanged(
                            "message"
                        )
                    )
                }
                // Every server message comes in on this channel. Parse errors and anything
                // handleEvent throws synchronously (bad casts, requireNotNull in handlers) are
                // caught below and only printed, so later messages are still handled.
                on("event://server-simple-message") { data, ack ->
                    println("DyteMobileClient | SocketController init $data")
                    try {
                        val parsedMessageObject =
                            controllerContainer.socketMessageResponseParser.parseResponse(data)
                        // Only the event type name is traced, not the payload.
                        controllerContainer.loggerController.traceLog(parsedMessageObject.eventType.name)
                        // ack is passed through, but only the new-consumer branch hands it on.
                        this@SocketController.handleEvent(
                            parsedMessageObject.eventType,
                            parsedMessageObject.payload,
                            ack
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }


            }
            // Called after the builder block has registered every handler.
            socket.connect()
        }
    }

    /**
     * runBlocking holds the calling thread until emitAck returns; serialScope.run only sets the
     * receiver and does not switch thread. A null acknowledgement makes requireNotNull throw
     * IllegalArgumentException; otherwise the acknowledgement string is returned.
     */
    override fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): String {
        println("DyteMobileClient | SocketController sendMessage ${outboundMeetingEventType.type} \n $payload")
        return serialScope.run {
            runBlocking {
                val eventData = createEventData(outboundMeetingEventType, payload).toString()
                requireNotNull(socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData))
            }
        }
    }

    /**
     * The result of emitAckAsync is not read, and the caller does not wait for it.
     */
    override fun sendMessageAsync(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ) {
        println("DyteMobileClient | SocketController sendMessageAsync ${outboundMeetingEventType.type}")
        val eventData = createEventData(outboundMeetingEventType, payload).toString()
        socket.emitAckAsync(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData)
    }

    /**
     * Sends the payload as given, without the type/payload wrapper from createEventData. It
     * suspends instead of blocking, and a null acknowledgement throws as in sendMessage.
     */
    override suspend fun sendMessageSyncGeneric(payload: JsonObject): String {
        return requireNotNull(
            socket.emitAck(
                OutboundMeetingEvents.SEND_MESSAGE.eventName,
                payload.toString()
            )
        )
    }

    override fun disconnect() {
        socket.disconnect()
    }

    /**
     * Leaves a key out rather than writing null. A null type, or a null type string, drops "type";
     * a null payload drops "payload". For example, MUTE_SELF_AUDIO with a null payload gives an
     * object with only "type", and both null gives {}.
     */
    private fun createEventData(type: OutboundMeetingEventType?, payload: JsonElement?): JsonObject {
        val mapper: MutableMap<String, JsonElement> = HashMap()
        type?.type?.let {
            mapper["type"] = JsonPrimitive(it)
        }
        if (payload != null) {
            mapper["payload"] = payload
        }
        return JsonObject(mapper)
    }

    /**
     * init passes metaController.meetingId as meetingName.
     */
    private fun getRoomSocketLinkQueryParams(
        roomNodeLink: String,
        peerId: String,
        meetingName: String,
        authToken: String,
    ): String {
        val queryParams: HashMap<String, String> = hashMapOf(
            QUERY_PARAM_ROOM_URL to controllerContainer.platformUtilsProvider.platformUtils.getUrlEncodedString(
                meetingName
            ),
            QUERY_PARAM_PEER_ID to peerId,
            QUERY_PARAM_AUTH_TOKEN to authToken,
            QUERY_PARAM_VERSION to VERSION,
            "EIO" to "4"
        )
        // Parameter order follows HashMap iteration, which is unspecified. With the five entries,
        // the loop appends "&" after indices 0 to 3 and not after 4, giving
        // link?k1=v1&k2=v2&k3=v3&k4=v4&k5=v5. Values other than roomURL are appended raw.
        val urlBuilder = StringBuilder(roomNodeLink)
        if (queryParams.isNotEmpty()) {
            urlBuilder.append("?")
            queryParams.keys.forEachIndexed { index, key ->
                urlBuilder.append(key).append("=").append(queryParams[key])
                if (index < queryParams.keys.size - 1) {
                    urlBuilder.append("&")
                }
            }
        }

        return urlBuilder.toString()
    }

    /**
     * Each branch casts payloadModel to the model its handler needs. A null or mismatched payload
     * makes the cast throw, and the caller's try/catch absorbs it. Types with no branch fall to
     * else and are dropped.
     */
    private fun handleEvent(
        inboundMeetingEventType: InboundMeetingEventType,
        payloadModel: BasePayloadModel?,
        ack: () -> Unit
    ) {
        println("DyteMobileClient | SocketController handleEvent ${inboundMeetingEventType.type}")
        when (inboundMeetingEventType) {
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> handlePeerJoined(payloadModel as WebSocketMeetingPeerUser)
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> handlePeerLeft(payloadModel as WebSocketPeerLeftModel)
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> handleWaitlistPeerAdded(
                payloadModel as WebSocketWaitlistPeerAdded
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> handleWaitlistPeerAccepted(
                payloadModel as WebSocketWaitlistPeerAccepted
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> handleWaitlistPeerRejected(
                payloadModel as WebSocketWaitlistPeerRejected
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> handleWaitlistPeerClosed(
                payloadModel as WebSocketWaitlistPeerClosed
            )

            InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> handleSelectedPeers(payloadModel as WebSocketSelectedPeersModel)
            // The only branch that receives ack; see handleNewConsumer.
            InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> handleNewConsumer(
                payloadModel as WebSocketConsumerModel,
                ack
            )

            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> handleResumeConsumer(payloadModel as WebSocketConsumerResumedModel)
            InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
            // Pause reuses the closed-consumer model. Unlike close, it only marks the peer's video
            // muted and does not touch the SFU consumer.
            InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER -> handlePauseConsumer(payloadModel as WebSocketConsumerClosedModel)
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> handleProducerConnect(payloadModel as WebSocketProducerConnectModel)
            InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> handleConnectTransport(payloadModel as WebSocketConnectTransportModel)
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> handlePeerMuted(payloadModel as WebSocketPeerMuteModel)
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> handlePeerUnMuted(payloadModel as WebSocketPeerMuteModel)
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> handleProducerClosed(payloadModel as WebSocketProducerClosedModel)
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> handleChatMessage(payloadModel as WebSocketChatMessage)
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> handleChatMessages(payloadModel as WebSocketChatMessagesModel)
            InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> handlePolls(payloadModel as WebSocketPollsModel)
            InboundMeetingEventType.WEB_SOCKET_ON_POLL -> handlePoll(payloadModel as WebSocketPollModel)
            // Mute-all and the disable-audio and disable-video events below use the same
            // SelfController paths as a local toggle, so they also run on serialScope.
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO -> handleMuteAllVideo()
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO -> handleMuteAllAudio()
            InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER -> handleActiveSpeaker(payloadModel as WebSocketActiveSpeakerModel)
            InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER -> handleNoActiveSpeaker()
            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> handlePeerPinned(payloadModel as WebSocketPeerPinnedModel)
            InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED -> handleRecordingStarted()
            InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED -> handleRecordingStopped()
            InboundMeetingEventType.WEB_SOCKET_KICKED -> handleKicked()
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO -> handleDisableAudio()
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO -> handleDisableVideo()
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED -> handlePluginEnabled(payloadModel as WebSocketPluginEnabled)
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED -> handlePluginDisabled(payloadModel as WebSocketPluginDisabled)
            // Both plugin event kinds share one handler; the raw type string is passed so the
            // receiver can tell them apart.
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA, InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT -> handlePluginEvent(
                inboundMeetingEventType.type, payloadModel as WebSocketPluginEvent
            )
            // The accepted-request event passes only its request type to onRequestedToPresent.
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED -> handlePresentOnStageRequestReceived(
                payloadModel as WebSocketWebinarPresentRequestAccepted
            )
            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE -> handlePeerAddedToStage(payloadModel as WebSocketWebinarStagePeer)
            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE -> handlePeerRejectedToStage(payloadModel as WebSocketWebinarStagePeer)
            InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING -> handleStoppedPresenting()
                InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED -> {
                    requestToJoinPeerAdded(payloadModel as WebSocketWebinarRequestToJoinPeerAdded)
                }
            else -> {}
        }
    }

    /**
     * Copies id, name and request type from the socket model into a RequestToPresentParticipant
     * for the webinar controller.
     */
    private fun requestToJoinPeerAdded(webSocketRequestPeerAddedToStage: WebSocketWebinarRequestToJoinPeerAdded){
        controllerContainer.webinarController.onRequestToPresentPeerAdded(
            RequestToPresentParticipant(
                webSocketRequestPeerAddedToStage.id,
                webSocketRequestPeerAddedToStage.name,
                webSocketRequestPeerAddedToStage.requestToJoinType
            )
        )
    }

    private fun handleStoppedPresenting() {
        controllerContainer.webinarController.onStoppedPresenting()
    }

    private fun handlePeerAddedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.webinarController.onPeerAddedToStage(webSocketWebinarStagePeer.id)
    }
    private fun handlePeerRejectedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.webinarController.onPeerRejectedToStage(webSocketWebinarStagePeer.id)
    }

    private fun handlePresentOnStageRequestReceived(payload: WebSocketWebinarPresentRequestAccepted){
        controllerContainer.webinarController.onRequestedToPresent(payload.requestToJoinType)
    }

    private fun handleDisableVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private fun handleDisableAudio() {
        controllerContainer.selfController.disableAudio()
    }

    /**
     * Order matters: leave the SFU call, close this socket, and only then notify listeners.
     */
    private fun handleKicked() {
        controllerContainer.platformUtilsProvider.sfuUtils.leaveCall()
        disconnect()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnHostKicked)
    }

    /**
     * Recording state is updated in recordingController before the public event is fired;
     * handleRecordingStarted keeps the same order.
     */
    private fun handleRecordingStopped() {
        controllerContainer.recordingController.onRecordingPeerLeft()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStopped)
    }

    private fun handleRecordingStarted() {
        controllerContainer.recordingController.onRecordingPeerJoined()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStarted)
    }

    /**
     * A null peerId means the pin was cleared, so it maps to onPeerUnpinned; otherwise the whole
     * model goes to onPeerPinned.
     */
    private fun handlePeerPinned(websocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        if (websocketPeerPinnedModel.peerId != null) {
            controllerContainer.participantController.onPeerPinned(websocketPeerPinnedModel)
        } else {
            controllerContainer.participantController.onPeerUnpinned()
        }
    }

    private fun handleNoActiveSpeaker() {
        controllerContainer.participantController.onNoActiveSpeaker()
    }

    private fun handleActiveSpeaker(webSocketActiveSpeakerModel: WebSocketActiveSpeakerModel) {
        controllerContainer.participantController.onActiveSpeaker(
            webSocketActiveSpeakerModel.peerId
        )
    }

    private fun handleWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        controllerContainer.waitlistController.onWaitlistPeerClosed(webSocketWaitlistPeerClosed)
    }

    private fun handleWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        controllerContainer.waitlistController.onWaitlistPeerRejected(webSocketWaitlistPeerRejected)
    }

    private fun handleWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        controllerContainer.waitlistController.onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted)
    }

    private fun handleWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        controllerContainer.waitlistController.onWaitlistPeerAdded(webSocketWaitlistPeerAdded)
    }

    private fun handlePoll(webSocketPollModel: WebSocketPollModel) {
        handleSocketPoll(webSocketPollModel.poll)
    }

    /**
     * Has the same effect as a targeted disable-video event: the local camera goes off through
     * disableVideo.
     */
    private fun handleMuteAllVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private fun handleMuteAllAudio() {
        controllerContainer.selfController.disableAudio()
    }

    private fun handleSocketPoll(webSocketPoll: WebSocketPoll) {
        controllerContainer.pollsController.onNewPoll(webSocketPoll)
    }

    private fun handleChatMessages(webSocketChatMessagesModel: WebSocketChatMessagesModel) {
        controllerContainer.chatController.handleChatMessages(webSocketChatMessagesModel)
    }

    private fun handleChatMessage(webSocketChatMessage: WebSocketChatMessage) {
        controllerContainer.chatController.handleNewChatMessage(webSocketChatMessage)
    }

    /**
     * Polls arrive as a map; only its values are used, and each is handled as a single new poll. A
     * null map does nothing.
     */
    private fun handlePolls(webSocketPollsModel: WebSocketPollsModel) {
        val polls = webSocketPollsModel.polls
        polls?.values?.forEach {
            handleSocketPoll(it)
        }
    }

    private fun handlePeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        controllerContainer.participantController.onPeerLeft(webSocketPeerLeftModel)
    }

    /**
     * Marks the peer's video muted first, then lets the SFU utils close the consumer. That second
     * step runs only when sfuUtils implements IDyteMediaSoupUtils; otherwise it is skipped.
     */
    private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)

        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)
            ?.handleCloseConsumer(payloadModel)
    }

    private fun handlePauseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)
    }

    private fun handleResumeConsumer(payloadModel: WebSocketConsumerResumedModel) {
        controllerContainer.participantController.onPeerVideoUnmuted(payloadModel)
    }

    /**
     * Each join reaches the participant controller first, then the waitlist controller.
     */
    private fun handlePeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        controllerContainer.participantController.onPeerJoined(meetingPeerUser)
        controllerContainer.waitlistController.onPeerJoined(meetingPeerUser)
    }

    private fun handleSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        controllerContainer.participantController.onSelectedPeers(webSocketSelectedPeersModel)
    }

    private fun handleConnectTransport(payloadModel: WebSocketConnectTransportModel) {}

    /**
     * mediaSoupController records the consumer at once. The SFU step is queued on serialScope and
     * moved to Main, so handleEvent returns before it runs. onDone, the socket ack, is passed only
     * to an IDyteMediaSoupUtils; with other sfuUtils, nothing in this path calls it.
     */
    private fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        controllerContainer.mediaSoupController.onNewConsumer(webSocketConsumerModel)
        //need to handle it on Main dispatcher
        serialScope.launch{
            withContext(Dispatchers.Main){
                (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)
                    ?.handleNewConsumer(webSocketConsumerModel,onDone)
            }
        }
    }

    /**
     * Compares against this client's own peer id. A match updates the local audio flag through
     * SelfController, which completes disableAudio's joined path; any other peer goes to
     * participantController.
     */
    private fun handlePeerMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioDisabled()
        } else {
            controllerContainer.participantController.onPeerAudioMuted(
                payloadModel
            )
        }
    }

    /**
     * Mirror of handlePeerMuted: the own id completes enableAudio's joined path through
     * onAudioEnabled.
     */
    private fun handlePeerUnMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioEnabled()
        } else {
            controllerContainer.participantController.onPeerAudioUnmuted(
                payloadModel
            )
        }
    }

    /**
     * requireNotNull throws on a missing id. The socket handler catches it, and the video flag
     * stays as it was.
     */
    private fun handleProducerConnect(payloadModel: WebSocketProducerConnectModel) {
        controllerContainer.selfController.onVideoEnabled(requireNotNull(payloadModel.id))
    }

    /**
     * Any producer-closed message is treated as this client's video being disabled; the payload is
     * not read.
     */
    private fun handleProducerClosed(payloadModel: WebSocketProducerClosedModel) {
        controllerContainer.selfController.onVideoDisabled()
    }

    /**
     * Plugin enable, disable and event messages are forwarded unchanged to pluginsController.
     */
    private fun handlePluginEnabled(payloadModel: WebSocketPluginEnabled) {
        controllerContainer.pluginsController.onEnablePlugin(payloadModel)
    }

    private fun handlePluginDisabled(payloadModel: WebSocketPluginDisabled) {
        controllerContainer.pluginsController.onDisablePlugin(payloadModel)
    }

    private fun handlePluginEvent(eventType: String, payloadModel: WebSocketPluginEvent) {
        controllerContainer.pluginsController.onPluginSocketEvent(eventType, payloadModel)
    }
}
