// Stand-in for the meeting backend (REST API, socket.io room node, socket-service server, feature
// flags), used by the tests and the README example. This file is the socket.io room node.
package io.evbenor.core.stubs.backend

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.InboundMeetingEventType.*
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType.*
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollOption
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollVote
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarPresentRequestAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomPlugin
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** One message a client sent to the room node: its "type" string and its "payload" (null when absent). */
data class ReceivedMessage(val peerId: String, val type: String, val payload: JsonElement?)

/**
 * Room node of one room on 127.0.0.1. It keeps the room's state (joined and waiting peers, their
 * media, chat, polls, plugins and their data, stage requests, the pinned peer), answers each
 * request from that state in the request's ack, and pushes the resulting events to the peers.
 * Requests are handled one at a time under one lock; nothing waits on a client.
 */
class RoomNodeStandIn(private val backend: BackendStandIn) {

    private val json = BaseApiService.json
    private val lock = Any()
    private val ids = AtomicInteger()
    private val _received = CopyOnWriteArrayList<ReceivedMessage>()
    private var server: SocketIOServer? = null

    /** The port the node listens on, set by [start]. */
    @Volatile
    var port: Int = 0
        private set

    /** Every message clients sent, in arrival order. */
    val received: List<ReceivedMessage> get() = _received

    /** "<peerId>:<consumerId>" for each new consumer that a client acknowledged. */
    val acknowledgedConsumers: List<String> get() = _acknowledgedConsumers
    private val _acknowledgedConsumers = CopyOnWriteArrayList<String>()

    private class Producer(val id: String, val consumerId: String, val screenShare: Boolean, val rtpParameters: JsonElement?)

    private class Peer(val peerId: String, val record: ParticipantRecord, val name: String) {
        var audioMuted = true
        var videoMuted = true
        var consumingTransportId: String? = null
        val producers = LinkedHashMap<String, Producer>()

        fun toUser() = WebSocketMeetingPeerUser(
            id = peerId, userId = record.userId, displayName = name, name = name,
            audioMuted = audioMuted, videoMuted = videoMuted, isHost = record.preset.host,
            flags = WebSocketPeerFlags(recorder = record.preset.recorder, hiddenParticipant = false),
            clientSpecificId = "client-${record.userId}",
        )
    }

    // Room state, guarded by lock.
    private val clients = HashMap<String, SocketIOClient>()
    private val sessions = HashMap<UUID, String>()
    private val records = HashMap<String, ParticipantRecord>()
    private val joined = LinkedHashMap<String, Peer>()
    private val waitlist = LinkedHashMap<String, Peer>()
    private val admitted = HashSet<String>()
    private val stageRequests = LinkedHashMap<String, String>()
    private val plugins = LinkedHashMap<String, String>()
    private val pluginData = HashMap<String, MutableMap<String, JsonElement>>()
    private val chat = ArrayList<WebSocketChatMessage>()
    private val polls = LinkedHashMap<String, WebSocketPoll>()
    private var pinnedPeerId: String? = null
    private var startedAt: String? = null

    /** Binds a free port; a port taken between picking and binding is picked again, twice at most. */
    fun start(attempt: Int = 1) {
        port = ServerSocket(0).use { it.localPort }
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            port = this@RoomNodeStandIn.port
            workerThreads = 2
            socketConfig.isReuseAddress = true
        }
        server = SocketIOServer(config).apply {
            addConnectListener { client -> onConnect(client) }
            addDisconnectListener { client -> onDisconnect(client) }
            addEventListener(OutboundMeetingEvents.SEND_MESSAGE.eventName, String::class.java) { client, data, ack: AckRequest ->
                ack.sendAckData(onMessage(client, data))
            }
        }
        try {
            server!!.start()
        } catch (e: Exception) {
            server!!.stop()
            if (attempt == 3) throw e
            start(attempt + 1)
        }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    fun joinedPeerIds(): List<String> = synchronized(lock) { joined.keys.toList() }

    fun waitlistedPeerIds(): List<String> = synchronized(lock) { waitlist.keys.toList() }

    /** Pushes to the connected client of [peerId], joined or not; does nothing when it is not connected. */
    fun push(peerId: String, type: InboundMeetingEventType, payload: JsonElement?) {
        val client = synchronized(lock) { clients[peerId] } ?: return
        client.sendEvent(SERVER_EVENT, message(type.type, payload))
    }

    /** Pushes to every joined peer. */
    fun pushToAll(type: InboundMeetingEventType, payload: JsonElement?) {
        joinedPeerIds().forEach { push(it, type, payload) }
    }

    // Connections

    private fun onConnect(client: SocketIOClient) {
        val peerId = client.handshakeData.getSingleUrlParam("peerId")
        val record = backend.participantForToken(client.handshakeData.getSingleUrlParam("authToken"))
        if (peerId.isNullOrBlank() || record == null) {
            client.disconnect()
            return
        }
        synchronized(lock) {
            clients.put(peerId, client)?.let { sessions.remove(it.sessionId) }
            sessions[client.sessionId] = peerId
            records[peerId] = record
        }
    }

    private fun onDisconnect(client: SocketIOClient) = synchronized(lock) {
        // A connection that was replaced by a newer one of the same peer leaves nothing behind.
        val peerId = sessions.remove(client.sessionId) ?: return@synchronized
        clients.remove(peerId)
        admitted.remove(peerId)
        waitlist.remove(peerId)?.let {
            pushTo(acceptors(), WEB_SOCKET_WAITLIST_PEER_CLOSED, enc(WebSocketWaitlistPeerClosed(peerId)))
        }
        if (joined.containsKey(peerId)) removeFromRoom(peerId)
    }

    private fun onMessage(client: SocketIOClient, data: String): String {
        val peerId = synchronized(lock) { sessions[client.sessionId] } ?: return error("not connected")
        val message = runCatching { json.parseToJsonElement(data) as? JsonObject }.getOrNull()
            ?: return error("message is not a JSON object")
        val typeName = message.str("type") ?: ""
        _received.add(ReceivedMessage(peerId, typeName, message["payload"]))
        return try {
            synchronized(lock) {
                val type = OutboundMeetingEventType.entries.firstOrNull { it.type == typeName }
                if (type != null) handle(peerId, type, message["payload"]) else handlePluginMessage(peerId, typeName, message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            error(e.message ?: e.toString())
        }
    }

    // Requests

    private fun handle(peerId: String, type: OutboundMeetingEventType, payload: JsonElement?): String {
        val record = records.getValue(peerId)
        val preset = record.preset
        when (type) {
            GET_ROOM_STATE -> return reply(WEB_SOCKET_ROOM_STATE, enc(WebSocketRoomStateModel(roomState())))
            GET_ROUTER_RTP_CAPABILITIES -> return reply(WEB_SOCKET_ROUTER_CAPABILITIES, routerCapabilities())
            JOIN_ROOM -> return joinRoom(peerId, record, payload.str("displayName"))
            else -> {}
        }
        val me = joined[peerId] ?: return error("not in the room")
        when (type) {
            CREATE_WEB_RTC_TRANSPORT -> {
                val id = nextId("transport")
                val producing = payload.bool("producing") == true
                val consuming = payload.bool("consuming") == true
                if (consuming) me.consumingTransportId = id
                // Unlike a real WebRTC server transport, which gives the client ICE parameters,
                // ICE candidates and DTLS parameters to connect media, each transport here is
                // answered with empty objects and an empty array, so only the signalling exchange
                // takes place.
                return reply(
                    WEB_SOCKET_TRANSPORT_CREATED, enc(
                        WebRtcCreateTransportModel(
                            id, JsonObject(emptyMap()), JsonArray(emptyList()), JsonObject(emptyMap()), producing, consuming,
                        )
                    )
                )
            }
            CONNECT_WEB_RTC_TRANSPORT -> {
                // Once the receive transport is up, the peer gets the videos already in the room.
                if (payload.str("transportId") == me.consumingTransportId) {
                    others(peerId).forEach { owner -> owner.producers.values.forEach { sendConsumer(peerId, owner, it) } }
                }
            }
            PRODUCE -> return produce(me, payload)
            MUTE_SELF_AUDIO -> {
                me.audioMuted = true
                pushToAll(WEB_SOCKET_PEER_MUTED, enc(WebSocketPeerMuteModel(peerId)))
            }
            UN_MUTE_SELF_AUDIO -> {
                if (!preset.produceAudio) return notPermitted()
                me.audioMuted = false
                pushToAll(WEB_SOCKET_PEER_UNMUTED, enc(WebSocketPeerMuteModel(peerId)))
            }
            MUTE_VIDEO -> {
                val producer = payload.str("producerId")?.let { me.producers.remove(it) } ?: return error("unknown producer")
                if (!producer.screenShare) me.videoMuted = true
                push(peerId, WEB_SOCKET_PRODUCER_CLOSED, null)
                pushTo(others(peerId).map { it.peerId }, WEB_SOCKET_CLOSE_CONSUMER, enc(WebSocketConsumerClosedModel(producer.consumerId, peerId, "video")))
            }
            MUTE_ALL_AUDIO, MUTE_ALL_VIDEO, MUTE_PEER_AUDIO, MUTE_PEER_VIDEO, KICK_PEER, KICK_ALL, PIN_PARTICIPANT ->
                return if (preset.host) hostCall(me, type, payload) else notPermitted()
            ACCEPT_WAITLIST_REQUEST, REJECT_WAITLIST_REQUEST -> {
                if (!preset.acceptWaitingRequests) return notPermitted()
                val id = payload.str("id") ?: return error("no id")
                waitlist.remove(id) ?: return error("no waiting peer $id")
                if (type == ACCEPT_WAITLIST_REQUEST) {
                    admitted.add(id)
                    push(id, WEB_SOCKET_WAITLIST_PEER_ACCEPTED, null)
                } else {
                    push(id, WEB_SOCKET_WAITLIST_PEER_REJECTED, null)
                }
            }
            REQUEST_TO_JOIN_STAGE -> {
                val requestType = (payload as? JsonPrimitive)?.contentOrNull ?: REQUEST_TO_PRESENT
                stageRequests[peerId] = requestType
                pushTo(hosts() - peerId, WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED, enc(WebSocketWebinarRequestToJoinPeerAdded(peerId, me.name, requestType)))
            }
            ACCEPT_PRESENTING_REQUEST -> {
                if (!preset.host) return notPermitted()
                val targets = (payload as? JsonArray)?.mapNotNull { it.str("id") }.orEmpty()
                targets.filter { joined.containsKey(it) }.forEach {
                    val requestType = stageRequests.remove(it) ?: REQUEST_TO_PRESENT
                    push(it, WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED, enc(WebSocketWebinarPresentRequestAccepted(requestType)))
                }
            }
            REJECT_PRESENTING_REQUEST -> {
                if (!preset.host) return notPermitted()
                val id = payload.str("id") ?: return error("no id")
                stageRequests.remove(id)
                pushTo(hosts() + id, WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE, enc(WebSocketWebinarStagePeer(id)))
            }
            START_PRESENTING -> {
                stageRequests.remove(peerId)
                pushToAll(WEB_SOCKET_PEER_ADDED_TO_STAGE, enc(WebSocketWebinarStagePeer(peerId)))
            }
            STOP_PRESENTING -> {
                stageRequests.remove(peerId)
                push(peerId, WEB_SOCKET_STOPPED_PRESENTING, null)
                pushTo(hosts(), WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE, enc(WebSocketWebinarStagePeer(peerId)))
            }
            ADD_ROOM_PLUGIN -> {
                if (!preset.pluginsStart) return notPermitted()
                enablePlugin(payload.str("id") ?: return error("no plugin id"), record.userId)
            }
            REMOVE_ROOM_PLUGIN -> {
                if (!preset.pluginsClose) return notPermitted()
                val id = payload.str("id") ?: return error("no plugin id")
                plugins.remove(id) ?: return error("plugin $id is not enabled")
                pushToAll(WEB_SOCKET_PLUGIN_DISABLED, enc(WebSocketPluginDisabled(id)))
            }
            SEND_CHAT_MESSAGE -> {
                val sent = json.decodeFromJsonElement<WebSocketChatMessage>(payload ?: return error("no message"))
                val allowed = if ((sent.type ?: TEXT) == TEXT) preset.chatText else preset.chatFiles
                if (!allowed) return notPermitted()
                addChatMessage(me, sent)
            }
            GET_CHAT_MESSAGES -> return reply(WEB_SOCKET_ON_CHAT_MESSAGES, enc(WebSocketChatMessagesModel(chat.toList())))
            NEW_POLL -> {
                if (!preset.pollsCreate) return notPermitted()
                val question = payload.str("question")?.takeIf { it.isNotBlank() } ?: return error("no question")
                val options = ((payload as? JsonObject)?.get("options") as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                if (options.isEmpty()) return error("no options")
                val poll = WebSocketPoll(
                    id = nextId("poll"), question = question, options = options.map { WebSocketPollOption(it) },
                    anonymous = payload.bool("anonymous") == true, hideVotes = payload.bool("hideVotes") == true,
                    createdBy = payload.str("createdBy") ?: me.name,
                )
                updatePoll(poll)
            }
            VOTE_POLL -> {
                if (!preset.pollsVote) return notPermitted()
                val poll = payload.str("pollId")?.let { polls[it] } ?: return error("unknown poll")
                val index = ((payload as? JsonObject)?.get("index") as? JsonPrimitive)?.intOrNull
                if (index == null || index !in poll.options.indices) return error("no option at $index")
                if (poll.options.any { option -> option.votes.any { it.id == peerId } }) return error("already voted")
                updatePoll(poll.copy(options = poll.options.mapIndexed { i, option ->
                    if (i != index) option else option.copy(votes = option.votes + WebSocketPollVote(peerId, me.name), count = option.count + 1)
                }))
            }
            GET_POLLS -> return reply(WEB_SOCKET_ON_POLLS, enc(WebSocketPollsModel(if (preset.pollsView) polls.toMap() else emptyMap())))
            GET_ROOM_STATE, GET_ROUTER_RTP_CAPABILITIES, JOIN_ROOM -> {}
        }
        return reply(WEB_SOCKET_ACK)
    }

    private fun roomState() = RoomState(
        roomUUID = backend.roomUuid, roomName = backend.roomName, displayTitle = backend.meetingTitle,
        peers = joined.values.map { it.toUser() },
        plugins = plugins.map { (id, enabledBy) -> RoomPlugin(id, enabledBy) },
        pinnedPeerId = pinnedPeerId,
    )

    private fun routerCapabilities() = buildJsonObject {
        put("codecs", buildJsonArray {
            add(buildJsonObject { put("kind", "audio"); put("mimeType", "audio/opus"); put("clockRate", 48000) })
            add(buildJsonObject { put("kind", "video"); put("mimeType", "video/VP8"); put("clockRate", 90000) })
        })
        put("headerExtensions", JsonArray(emptyList()))
    }

    /** A waitlisted participant waits until admitted; everyone else enters with audio and video muted. */
    private fun joinRoom(peerId: String, record: ParticipantRecord, displayName: String?): String {
        val name = displayName?.takeIf { it.isNotBlank() } ?: record.name
        if (record.preset.waitlisted && peerId !in admitted && !joined.containsKey(peerId)) {
            if (waitlist.put(peerId, Peer(peerId, record, name)) == null) {
                pushTo(acceptors(), WEB_SOCKET_WAITLIST_PEER_ADDED, enc(WebSocketWaitlistPeerAdded(peerId, name)))
            }
            return reply(WEB_SOCKET_JOIN_ROOM, enc(WebSocketJoinRoomModel(waitlisted = true)))
        }
        if (!joined.containsKey(peerId)) {
            val peer = Peer(peerId, record, name)
            joined[peerId] = peer
            pushTo(others(peerId).map { it.peerId }, WEB_SOCKET_PEER_JOINED, enc(peer.toUser()))
        }
        val started = startedAt ?: Instant.now().toString().also { startedAt = it }
        val waiting = waitlist.values.map { WebSocketMeetingPeerUser(id = it.peerId, userId = it.record.userId, name = it.name, displayName = it.name) }
        return reply(
            WEB_SOCKET_JOIN_ROOM, enc(
                WebSocketJoinRoomModel(
                    peers = others(peerId).map { it.toUser() }, waitlisted = false, startedAt = started,
                    waitlistedPeers = if (record.preset.acceptWaitingRequests) waiting else null,
                    pinnedPeerId = pinnedPeerId,
                )
            )
        )
    }

    private fun produce(me: Peer, payload: JsonElement?): String {
        val kind = payload.str("kind")
        val preset = me.record.preset
        val producerId = nextId("producer")
        when (kind) {
            "audio" -> {
                if (!preset.produceAudio) return notPermitted()
                me.audioMuted = false
                pushTo(others(me.peerId).map { it.peerId }, WEB_SOCKET_PEER_UNMUTED, enc(WebSocketPeerMuteModel(me.peerId)))
            }
            "video" -> {
                if (!preset.produceVideo) return notPermitted()
                val screenShare = (payload as? JsonObject)?.get("appData").bool("screenShare") == true
                val producer = Producer(producerId, nextId("consumer"), screenShare, (payload as? JsonObject)?.get("rtpParameters"))
                me.producers[producerId] = producer
                if (!screenShare) me.videoMuted = false
                others(me.peerId).forEach { sendConsumer(it.peerId, me, producer) }
            }
            else -> return error("unknown kind $kind")
        }
        return reply(WEB_SOCKET_PRODUCER_CONNECT, enc(WebSocketProducerConnectModel(producerId)))
    }

    private fun sendConsumer(to: String, owner: Peer, producer: Producer) {
        val consumer = WebSocketConsumerModel(
            id = producer.consumerId, peerId = owner.peerId, producerId = producer.id, kind = "video",
            rtpParameters = producer.rtpParameters,
            appData = ConsumerAppData(peerId = owner.peerId, screenShare = producer.screenShare, kind = "video"),
        )
        // The client acknowledges a new consumer once its SFU has taken it.
        val ack = object : AckCallback<Any>(Any::class.java) {
            override fun onSuccess(result: Any?) {
                _acknowledgedConsumers += "$to:${producer.consumerId}"
            }
        }
        synchronized(lock) { clients[to] }
            ?.sendEvent(SERVER_EVENT, ack, message(WEB_SOCKET_NEW_CONSUMER.type, enc(consumer)))
        push(to, WEB_SOCKET_RESUME_CONSUMER, enc(WebSocketConsumerResumedModel(producer.consumerId, owner.peerId, "video")))
    }

    private fun hostCall(me: Peer, type: OutboundMeetingEventType, payload: JsonElement?): String {
        val target = payload.str("id")
        val othersIds = others(me.peerId).map { it.peerId }
        when (type) {
            MUTE_ALL_AUDIO -> pushTo(othersIds, WEB_SOCKET_MUTE_ALL_AUDIO, payload)
            MUTE_ALL_VIDEO -> pushTo(othersIds, WEB_SOCKET_MUTE_ALL_VIDEO, null)
            KICK_ALL -> othersIds.forEach { kick(it) }
            PIN_PARTICIPANT -> {
                if (target != null && !joined.containsKey(target)) return error("unknown peer $target")
                pinnedPeerId = target
                pushToAll(WEB_SOCKET_PEER_PINNED, enc(WebSocketPeerPinnedModel(target)))
            }
            else -> {
                if (target == null || !joined.containsKey(target)) return error("unknown peer $target")
                when (type) {
                    MUTE_PEER_AUDIO -> push(target, WEB_SOCKET_DISABLE_AUDIO, null)
                    MUTE_PEER_VIDEO -> push(target, WEB_SOCKET_DISABLE_VIDEO, null)
                    else -> kick(target)
                }
            }
        }
        return reply(WEB_SOCKET_ACK)
    }

    private fun kick(peerId: String) {
        push(peerId, WEB_SOCKET_KICKED, null)
        admitted.remove(peerId)
        removeFromRoom(peerId)
    }

    private fun removeFromRoom(peerId: String) {
        joined.remove(peerId)
        stageRequests.remove(peerId)
        if (pinnedPeerId == peerId) pinnedPeerId = null
        pushToAll(WEB_SOCKET_PEER_LEFT, enc(WebSocketPeerLeftModel(peerId)))
    }

    private fun enablePlugin(id: String, enabledBy: String) {
        plugins[id] = enabledBy
        pushToAll(WEB_SOCKET_PLUGIN_ENABLED, enc(WebSocketPluginEnabled(id, enabledBy)))
    }

    private fun addChatMessage(me: Peer, sent: WebSocketChatMessage): WebSocketChatMessage {
        val stored = sent.copy(
            id = nextId("chat"), userId = me.record.userId, displayName = sent.displayName ?: me.name,
            type = sent.type ?: TEXT, time = Instant.now().toString(),
        )
        chat.add(stored)
        pushToAll(WEB_SOCKET_ON_CHAT_MESSAGE, enc(stored))
        return stored
    }

    /** Stores the poll and sends it to the peers that may see polls. */
    private fun updatePoll(poll: WebSocketPoll) {
        polls[poll.id] = poll
        pushTo(joined.values.filter { it.record.preset.pollsView }.map { it.peerId }, WEB_SOCKET_ON_POLL, enc(WebSocketPollModel(poll)))
    }

    // Messages of the plugins' web views, forwarded as they are: {"type": "storePluginData", "payload": {...}, ...}.

    private fun handlePluginMessage(peerId: String, typeName: String, message: JsonObject): String {
        if (typeName !in PLUGIN_MESSAGE_TYPES) return error("unknown message type $typeName")
        val me = joined[peerId] ?: return error("not in the room")
        val payload = message["payload"] as? JsonObject ?: JsonObject(emptyMap())
        // The plugin is named by the message; without a name, the only enabled plugin is meant.
        val pluginId = payload.str("pluginId") ?: message.str("pluginId") ?: plugins.keys.singleOrNull() ?: ""
        val replyPayload: JsonObject? = when (typeName) {
            "storePluginData" -> {
                val key = payload.str("key") ?: return error("no key")
                val data = payload["data"] ?: JsonNull
                pluginData.getOrPut(pluginId) { LinkedHashMap() }[key] = data
                val entry = buildJsonObject { put("key", key); put("data", data) }
                pushTo(others(peerId).map { it.peerId }, WEB_SOCKET_PLUGIN_DATA, pluginEvent(pluginId, entry))
                entry
            }
            "getPluginData" -> {
                val key = payload.str("key") ?: return error("no key")
                buildJsonObject { put("key", key); put("data", pluginData[pluginId]?.get(key) ?: JsonNull) }
            }
            "enablePluginForAll" -> payload.also { enablePlugin(pluginId, me.record.userId) }
            "enablePluginForUser", "disablePluginForUser" -> payload.also {
                val targets = payload.str("peerId")?.let { listOf(it) }
                    ?: joined.values.filter { it.record.userId == payload.str("userId") }.map { it.peerId }
                if (typeName == "enablePluginForUser") {
                    pushTo(targets, WEB_SOCKET_PLUGIN_ENABLED, enc(WebSocketPluginEnabled(pluginId, plugins[pluginId] ?: me.record.userId)))
                } else {
                    pushTo(targets, WEB_SOCKET_PLUGIN_DISABLED, enc(WebSocketPluginDisabled(pluginId)))
                }
            }
            "pluginEvent" -> {
                pushTo(others(peerId).map { it.peerId }, WEB_SOCKET_PLUGIN_EVENT, pluginEvent(pluginId, payload))
                null
            }
            "chatMessage" -> {
                val sent = runCatching { json.decodeFromJsonElement<WebSocketChatMessage>(payload) }.getOrNull()
                    ?: WebSocketChatMessage(message = payload.toString())
                val stored = addChatMessage(me, sent.copy(pluginId = pluginId))
                buildJsonObject { put("message", enc(stored)) }
            }
            else -> { // getPeerInfo
                val peer = joined[payload.str("peerId") ?: peerId] ?: return error("unknown peer")
                JsonObject(payload + ("peer" to enc(peer.toUser())))
            }
        }
        return buildJsonObject {
            put("type", "websocket/" + typeName.replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase())
            message["uuid"]?.let { put("uuid", it) }
            replyPayload?.let { put("payload", it) }
        }.toString()
    }

    /** {"id": pluginId, "payload": {"id": pluginId, ...fields}}, the shape of plugin data and plugin events. */
    private fun pluginEvent(pluginId: String, fields: JsonObject) = buildJsonObject {
        put("id", pluginId)
        putJsonObject("payload") {
            put("id", pluginId)
            fields.forEach { (key, value) -> if (key != "id") put(key, value) }
        }
    }

    // Helpers

    private fun others(peerId: String) = joined.values.filter { it.peerId != peerId }

    private fun hosts() = joined.values.filter { it.record.preset.host }.map { it.peerId }

    private fun acceptors() = joined.values.filter { it.record.preset.acceptWaitingRequests }.map { it.peerId }

    private fun pushTo(peerIds: Collection<String>, type: InboundMeetingEventType, payload: JsonElement?) {
        peerIds.distinct().forEach { push(it, type, payload) }
    }

    private fun nextId(prefix: String) = "$prefix-${ids.incrementAndGet()}"

    private inline fun <reified T> enc(value: T): JsonElement = json.encodeToJsonElement(value)

    private fun message(type: String, payload: JsonElement?): String = buildJsonObject {
        put("type", type)
        payload?.let { put("payload", it) }
    }.toString()

    private fun reply(type: InboundMeetingEventType, payload: JsonElement? = null) = message(type.type, payload)

    private fun error(text: String) = reply(WEB_SOCKET_ACK, buildJsonObject { put("error", text) })

    private fun notPermitted() = error("not permitted")

    private fun JsonElement?.str(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.bool(key: String): Boolean? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.booleanOrNull

    private companion object {
        const val SERVER_EVENT = "event://server-simple-message"
        const val REQUEST_TO_PRESENT = "REQUEST_TO_PRESENT"
        const val TEXT = "text"
        val PLUGIN_MESSAGE_TYPES = setOf(
            "storePluginData", "getPluginData", "enablePluginForAll", "enablePluginForUser",
            "disablePluginForUser", "pluginEvent", "chatMessage", "getPeerInfo",
        )
    }
}
