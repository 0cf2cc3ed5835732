/*
 * Builds a meeting session by creating every sub-controller, wiring them together and exposing
 * them through the container interfaces. Either init overload turns its meeting-info model into a
 * MeetingInfo, and _init sets up the platform utilities, meta, logger and permissions. Whichever
 * permission callback fires, doInit runs on serialScope: it fetches participant info, configures
 * feature flags, builds the remaining controllers and feature facades, initialises them in a fixed
 * order and connects both sockets last. joinRoom and leaveRoom read lateinit fields that doInit
 * assigns, and init failures are reported as OnMeetingRoomInitFailed events rather than thrown to
 * the caller.
 */
package io.evbenor.core.controllers

import defaults.BuildKonfig

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.chat.DefaultChatSocketHandler
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.featureflag.FeatureFlagService
import io.evbenor.core.featureflag.FlagsmithService
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.observability.LoggerController
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.DefaultSocketService
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import socket.room.JoinRoomRequest
import socket.room.Peer

/**
 * Acts as its own IControllerContainer: each sub-controller receives this instance and reaches its
 * siblings through the getters below, so any getter read before its backing field is assigned
 * throws UninitializedPropertyAccessException.
 */
class Controller(private val _platformUtilsProvider: IDytePlatformUtilsProvider) :
    ControllerScopeProvider(),
    IController,
    IControllerContainer {

    private lateinit var _chatController: ChatController

    private lateinit var _participantController: ParticipantController

    private lateinit var _pollController: PollController

    private lateinit var _metaController: MetaController

    private lateinit var _selfController: SelfController

    private lateinit var _roomNodeController: RoomNodeController
    private lateinit var _presetController: PresetController

    private lateinit var _hostController: HostController

    private lateinit var _apiClient: ApiClient

    private lateinit var _socketController: SocketController

    /**
     * Created eagerly, unlike most fields, because _init fires OnMeetingRoomInitStarted and
     * failure events before any other controller exists.
     */
    private val _eventController = EventController(this)

    /**
     * Declared as var and created eagerly so connectionController can be read before doInit;
     * doInit replaces it with a fresh instance.
     */
    private var _connectionController = ConnectionController(this)
    private lateinit var _socketMessageResponseParser: SocketMessageResponseParser

    private lateinit var _recordingController: RecordingController

    private lateinit var _permissionController: PermissionController

    private lateinit var _pluginsController: PluginsController

    private lateinit var _loggerController: LoggerController

    private lateinit var _mediaSoupController: MediaSoupController

    private lateinit var _webinarController: WebinarController

    private lateinit var _liveStreamController: LiveStreamController

    private lateinit var _waitlistController: WaitlistController

    private lateinit var _socketService: SocketService

    /**
     * Assigned in doInit only after participant info is fetched, and must be initialised with user
     * context before getConfigValue is read.
     */
    private lateinit var featureFlagService: FeatureFlagService

    /**
     * The public feature facades have private setters and are assigned together in doInit, after
     * all controllers they wrap have been constructed.
     */
    override lateinit var recording: DyteRecording
        private set

    /**
     * Kept private and exposed through the polls getter instead of being overridden directly.
     */
    private lateinit var poll: DytePoll

    override lateinit var meta: DyteMeta
        private set

    override lateinit var plugins: DytePlugins
        private set

    override lateinit var webinar: DyteWebinar
        private set

    override lateinit var liveStream: DyteLiveStream
        private set

    override lateinit var chat: DyteChat
        private set

    /**
     * The only getter that is usable before _init, since it returns the constructor argument.
     */
    override val platformUtilsProvider: IDytePlatformUtilsProvider
        get() = _platformUtilsProvider
    override val chatController: IChatController
        get() = _chatController

    override val participantController: IParticipantController
        get() = _participantController

    override val pollsController: IPollController
        get() = _pollController

    override val metaController: IMetaController
        get() = _metaController

    override val selfController: ISelfController
        get() = _selfController

    override val roomNodeController: IRoomNodeController
        get() = _roomNodeController

    override val presetController: IPresetController
        get() = _presetController

    override val hostController: IHostController
        get() = _hostController

    override val apiClient: IApiClient
        get() = _apiClient

    override val socketController: ISocketController
        get() = _socketController

    override val eventController: IEventController
        get() = _eventController

    override val connectionController: IConnectionController
        get() = _connectionController

    override val socketMessageResponseParser: ISocketMessageResponseParser
        get() = _socketMessageResponseParser

    override val recordingController: IRecordingController
        get() = _recordingController

    override val permissionController: IPermissionController
        get() = _permissionController

    override val pluginsController: IPluginsController
        get() = _pluginsController

    override val loggerController: ILoggerController
        get() = _loggerController

    override val mediaSoupController: IMediaSoupController
        get() = _mediaSoupController

    override val webinarController: IWebinarController
        get() = _webinarController

    override val liveStreamController: ILiveStreamController
        get() = _liveStreamController

    override val waitlistController: IWaitlistController
        get() = _waitlistController

    override val socketService: SocketService
        get() = _socketService

    /**
     * Only this overload copies roomName onto MeetingInfo, through apply after construction,
     * because the constructor takes auth token, audio/video config and base URL alone.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfo) {
        val meetingInfo = MeetingInfo(
            authToken = dyteMeetingInfo.authToken,
            config = MeetingConfig(dyteMeetingInfo.enableAudio, dyteMeetingInfo.enableVideo),
            baseUrl = dyteMeetingInfo.baseUrl,
        ).apply {
            this.roomName = dyteMeetingInfo.roomName
        }

        _init(meetingInfo)
    }

    /**
     * No roomName is copied here, so MeetingInfo keeps whatever roomName it has by default.
     */
    override fun init(dyteMeetingInfoV2: DyteMeetingInfoV2) {
        val meetingInfo = MeetingInfo(
            authToken = dyteMeetingInfoV2.authToken,
            config = MeetingConfig(dyteMeetingInfoV2.enableAudio, dyteMeetingInfoV2.enableVideo),
            baseUrl = dyteMeetingInfoV2.baseUrl,
        )

        _init(meetingInfo)
    }

    private fun _init(meetingInfo: MeetingInfo) {
        try {
            // Runs first so the platform utilities can use this container before any event is
            // triggered.
            _platformUtilsProvider.init(this)

            _eventController.triggerEvent(DyteEventType.OnMeetingRoomInitStarted)
            _metaController = MetaController(meetingInfo, this)

            // The logger is created before meta init because the catch below calls
            // loggerController.traceWarning.
            _loggerController = LoggerController(this)
            _loggerController.init()
            // A meta init failure raises OnMeetingRoomInitFailed but does not stop _init, so
            // permissions are still requested and doInit still runs.
            try {
                _metaController.init()
            } catch (e: Exception) {
                e.printStackTrace()
                loggerController.traceWarning("Invalid auth token")
                eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomInitFailed(IllegalArgumentException("Invalid auth token")),
                )
            }
            _permissionController = PermissionController(this)
            _permissionController.init()
            // Both callbacks call doInit, so the session continues whether permissions are granted
            // or denied; denial is only logged.
            _permissionController.askPermissions(
                meetingInfo.config.enableAudio,
                meetingInfo.config.enableVideo,
                {
                    loggerController.traceLog("permissions granted")
                    doInit()
                },
                {
                    loggerController.traceLog("permissions denied")
                    doInit()
                },
            )
        } catch (e: Exception) {
            // Catches failures from platform, logger or permission setup; those from doInit happen
            // inside its own coroutine and are caught there.
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(e))
        }
    }

    private fun doInit() {
        // Launched on serialScope, the same scope that joinRoom and leaveRoom launch on, so _init
        // returns before any of this work runs.
        serialScope.launch {
            try {
                _platformUtilsProvider.logger.enableLogger(true)
                _connectionController = ConnectionController(this@Controller)
                _apiClient = ApiClient(this@Controller)

                // Fetched before the controllers are built because the feature-flag attributes,
                // PresetController and SelfController all take participantInfo.
                val participantInfo = _apiClient.getParticipantInfo()
                featureFlagService = FlagsmithService(FEATURE_FLAG_KEY, _apiClient.client)

                // The identifier is the entity prefix joined to the peer id by an underscore; for
                // example, peer id abc gives PEER_abc.
                val featureFlagIdentifier = getFeatureFlagIdentifier("PEER", metaController.peerId)
                val attributeMap = getFeatureFlagUserAttributes("PEER", participantInfo, metaController, platformUtilsProvider)

                // Must complete before getConfigValue for the chat socket server is read below.
                featureFlagService.initializeWithUserContext(featureFlagIdentifier, attributeMap)

                loggerController.setPostInitInfo(participantInfo.organizationId, metaController.roomName)
                _metaController.setParticipantInfo(participantInfo)
                _mediaSoupController = MediaSoupController(this@Controller)

                _presetController = PresetController(participantInfo, this@Controller)

                _socketController = SocketController(this@Controller)
                _socketMessageResponseParser = SocketMessageResponseParser()

                // Resolved from metaController.baseUrl, or from the system property when that is
                // set.
                val socketBaseUrl = provideSocketServiceBaseUrl(metaController.baseUrl)
                _socketService =
                    DefaultSocketService(socketBaseUrl, _metaController.peerId, _metaController.roomName, _metaController.authToken)

                val chatSocketServer = featureFlagService.getConfigValue("chat_socket_server")
                println("DyteClient: Controller chatSocketServer -> $chatSocketServer")
                // The chat handler shares the same socket controller, socket service and response
                // parser instances that the rest of the session uses.
                val chatSocketHandler =
                    DefaultChatSocketHandler(
                        chatSocketServerUrl = chatSocketServer,
                        socketController = _socketController,
                        socketService = _socketService,
                        metaController = _metaController,
                        platformUtilsProvider = _platformUtilsProvider,
                        socketMessageResponseParser = _socketMessageResponseParser,
                    )
                val presignedUrlApiService = PresignedUrlApiService(metaController.baseUrl)
                _chatController =
                    ChatController(
                        this@Controller,
                        chatSocketHandler,
                        presignedUrlApiService,
                    )

                _pollController = PollController(this@Controller)

                _hostController = HostController(this@Controller)

                _recordingController = RecordingController(this@Controller)

                _webinarController = WebinarController(this@Controller)

                loggerController.setPostInitInfo(participantInfo.organizationId, metaController.roomName)
                _mediaSoupController = MediaSoupController(this@Controller)
                _presetController = PresetController(participantInfo, this@Controller)
                _waitlistController = WaitlistController(this@Controller)

                _participantController = ParticipantController(this@Controller)
                // SelfController receives participantInfo at construction, and its init runs
                // before every other controller's init below.
                _selfController = SelfController(participantInfo, this@Controller)
                _pollController = PollController(this@Controller)
                _hostController = HostController(this@Controller)
                _recordingController = RecordingController(this@Controller)
                _pluginsController = PluginsController(this@Controller)
                _webinarController = WebinarController(this@Controller)
                _liveStreamController = LiveStreamController(this@Controller, _socketService)
                _roomNodeController = RoomNodeController(this@Controller)

                // The facades take the container itself, so they read whichever controllers are
                // assigned at the moment they call the getters.
                recording = DyteRecording(this@Controller)
                poll = DytePoll(this@Controller)
                meta = DyteMeta(this@Controller)
                plugins = DytePlugins(this@Controller)
                webinar = DyteWebinar(this@Controller)
                liveStream = DyteLiveStream(this@Controller)
                chat = DyteChat(this@Controller)

                // Each init below runs on the serialScope coroutine, apart from the two blocks
                // that switch to Dispatchers.Main for platform media setup.
                _selfController.init()
                // The safe cast means the SFU utilities are initialised here only when they
                // implement IDyteMediaSoupUtils; any other implementation is skipped.
                withContext(Dispatchers.Main) {
                    (platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.init(this@Controller)
                }
                _mediaSoupController.init()
                // PermissionController.init was already called in _init and is called again here.
                _permissionController.init()
                _connectionController.init()
                _presetController.init()

                _participantController.init()

                _chatController.init()
                _pollController.init()
                _hostController.init()
                _webinarController.init()
                _recordingController.init()
                _liveStreamController.init()
                _pluginsController.init()
                _roomNodeController.init()
                _waitlistController.init()

                // Platform media utilities are initialised on the main dispatcher, after every
                // controller's init has returned.
                withContext(Dispatchers.Main) {
                    println("DyteMobileClient | Controller doInit init start")
                    platformUtilsProvider.mediaUtils.init()
                    println("DyteMobileClient | Controller doInit init complete")
                }

                // Both sockets connect last, after all controllers are constructed and
                // initialised.
                _socketController.init()
                _socketService.connect()
            } catch (e: Exception) {
                // The failure event is sent before the error is logged; the exception does not
                // propagate out of the coroutine.
                eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(e))
                loggerController.traceError("do init crashed ${e.message}")
            }
        }
    }

    override fun joinRoom() {
        // Runs on serialScope so the socket-service join completes before
        // roomNodeController.joinRoom starts; join errors are swallowed inside the helper, so the
        // room node join proceeds regardless.
        serialScope.launch {
            tempSendJoinRoomRequestToSocketService(
                _metaController.peerId,
                _selfController.self.name,
                _selfController.self.userId
            )
            roomNodeController.joinRoom()
        }
    }

    override fun leaveRoom() {
        // OnMeetingRoomLeave fires right after the disconnect coroutine is launched, so listeners
        // can receive it before either socket has finished disconnecting.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)

        // Video and SFU teardown run synchronously on the caller's thread, before the socket
        // disconnects.
        platformUtilsProvider.videoUtils.destroyAll()
        platformUtilsProvider.sfuUtils.leaveCall()
        serialScope.launch {
            socketController.disconnect()
            socketService.disconnect()
        }

        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)
    }

    override val self: DyteSelfParticipant
        get() = selfController.self

    override val meetingParticipant: DyteRoomParticipants
        get() = participantController.meetingRoomParticipants

    override val polls: DytePoll
        get() = poll

    /**
     * Any failure, including a payload that is not a WebSocketRoomStateModel or a missing
     * roomUUID, is rethrown as Exception with the message Invalid room state and the cause
     * attached.
     */
    private fun getRoomUuid(): String {
        return try {
            val response = _socketController.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
            val baseResponse =
                socketMessageResponseParser.parseResponse(response).payload as WebSocketRoomStateModel
            baseResponse.roomState?.roomUUID ?: throw IllegalStateException("Failed to fetch the room state.")
        } catch (e: Exception) {
            throw Exception("Invalid room state", e)
        }
    }

    private fun provideSocketServiceBaseUrl(apiBaseUrl: String): String {
        // The "evbenor.socketservice.url" system property points the socket service at another host.
        System.getProperty("evbenor.socketservice.url")?.let { return it }
        val socketServiceHost =
            if (apiBaseUrl.contains("staging.dyte")) {
                "socket-edge-staging.dyte.io"
            } else {
                "socket-edge.dyte.io"
            }
        // we do this to determine the base path of the backend websocket server

        return "wss://$socketServiceHost"
    }

    /**
     * Stores the room UUID on the meta controller before building the request, so roomUuid is
     * updated even if the socket request later fails.
     */
    private suspend fun tempSendJoinRoomRequestToSocketService(peerId: String, displayName: String, userId: String) {
        try {
            _metaController.roomUuid = getRoomUuid()
            val joinRoomRequest = JoinRoomRequest(
                peer = Peer(peer_id = peerId, user_id = userId, display_name = displayName),
                room_uuid = _metaController.roomUuid,
            )
            // The request is serialised to bytes with the generated ADAPTER and sent under the
            // JOIN_ROOM event id; the response is only printed.
            val response =
                _socketService.requestResponse(
                    SocketServiceUtils.RoomEvent.JOIN_ROOM.id,
                    JoinRoomRequest.ADAPTER.encode(joinRoomRequest),
                )

            println("DyteClient: Controller | Socket requestResponse -> $response")
        } catch (e: Exception) {
            // Errors are printed and swallowed, so joinRoom never learns that this step failed.
            println("DyteClient: SocketService -> join room request error: $e")
        }
    }

    private fun getFeatureFlagIdentifier(featureFlagEntity: String, peerId: String) = "${featureFlagEntity}_$peerId"

    private fun getFeatureFlagUserAttributes(
        featureFlagEntity: String,
        participantInfo: ParticipantInfo,
        metaController: IMetaController,
        platformUtilsProvider: IDytePlatformUtilsProvider
    ): Map<String, Any> {
        // isAnonUser is true when organizationId is blank, meaning empty or whitespace only;
        // isMobile is always true here, and the OS fields come from the platform utilities.
        return mapOf(
            "entity" to featureFlagEntity,
            "clientId" to participantInfo.organizationId,
            "roomName" to metaController.roomName,
            "isAnonUser" to participantInfo.organizationId.isBlank(),
            "sdkVersion" to BuildKonfig.sdkVersion,
            "isMobile" to true,
            "osName" to platformUtilsProvider.platformUtils.osName,
            "osVersionName" to platformUtilsProvider.platformUtils.osVersion
        )
    }

    companion object {
        /**
         * Passed to the feature-flag service together with the API client's HTTP client when
         * doInit creates that service.
         */
        private const val FEATURE_FLAG_KEY = "YOUR_FLAGSMITH_ENVIRONMENT_KEY"
    }
}
