// Stand-in for the meeting backend (REST API, socket.io room node, socket-service server, feature
// flags), used by the tests and the README example. It runs on loopback ports only.
package io.evbenor.core.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.models.*
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * What a participant may do. [host] covers kicking, muting others and pinning.
 */
data class TestPreset(
    val host: Boolean = true,
    val acceptWaitingRequests: Boolean = host,
    val canRecord: Boolean = host,
    val produceAudio: Boolean = true,
    val produceVideo: Boolean = true,
    val chatText: Boolean = true,
    val chatFiles: Boolean = true,
    val pluginsStart: Boolean = host,
    val pluginsClose: Boolean = host,
    val pollsCreate: Boolean = host,
    val pollsView: Boolean = true,
    val pollsVote: Boolean = true,
    /** JOIN_ROOM puts the peer in the waiting room until a host accepts it. */
    val waitlisted: Boolean = false,
    /** "GROUP_CALL" or "WEBINAR". */
    val viewType: String = "GROUP_CALL",
    val maxVideoCount: Int = 6,
    /** The room node flags the peer as a recorder. */
    val recorder: Boolean = false,
) {
    companion object {
        val HOST = TestPreset()
        val PARTICIPANT = TestPreset(host = false)
    }
}

/**
 * A participant registered by [BackendStandIn.token]; [v2] tokens carry a meeting id and get the
 * v2 preset inside the participant info.
 */
class ParticipantRecord(val userId: String, val name: String, val preset: TestPreset, val v2: Boolean)

/**
 * The whole backend of one meeting room: REST API on [baseUrl], room node on [roomNode], socket
 * service on [socketServiceUrl]. Call [start] before use and [close] after.
 */
class BackendStandIn : AutoCloseable {
    val roomName: String = "test-room"
    val roomUuid: String = UUID.randomUUID().toString()
    val meetingTitle: String = "Test meeting"

    private val participants = ConcurrentHashMap<String, ParticipantRecord>()
    private val participantCount = AtomicInteger()
    private val flags = ConcurrentHashMap<String, String>()
    private val uploadLinks = ConcurrentHashMap<String, String>()
    private val _uploads = ConcurrentHashMap<String, ByteArray>()

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val workers = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-timer").apply { isDaemon = true } }

    /** "http://127.0.0.1:<port>", the REST API. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"
    val socketService: SocketServiceStandIn = SocketServiceStandIn(this)

    /** "ws://127.0.0.1:<port>", the socket service. */
    val socketServiceUrl: String get() = "ws://127.0.0.1:${socketService.port}"
    val roomNode: RoomNodeStandIn = RoomNodeStandIn(this)

    /** Uploaded files by the link they are served under. */
    val uploads: Map<String, ByteArray> get() = _uploads

    @Volatile
    var recording: Boolean = false

    @Volatile
    var liveStreamUrl: String? = null

    /** The plugin catalogue: id to name; names containing "v2" are left out by the client. */
    private val pluginNames = linkedMapOf("whiteboard" to "Whiteboard", "documents" to "Documents", "whiteboard-v2" to "Whiteboard v2")

    /**
     * Starts the REST API, the room node and the socket service, and points the library at them
     * through the system properties. Returns this.
     */
    fun start(): BackendStandIn {
        http.executor = workers
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        socketService.start()
        roomNode.start()
        System.setProperty(SOCKET_SERVICE_PROPERTY, socketServiceUrl)
        System.setProperty(FLAGS_PROPERTY, "$baseUrl/flags")
        return this
    }

    /** Run first by [close], e.g. to disconnect the clients of a test. */
    val onClose = CopyOnWriteArrayList<() -> Unit>()

    override fun close() {
        onClose.forEach { runCatching(it) }
        System.clearProperty(SOCKET_SERVICE_PROPERTY)
        System.clearProperty(FLAGS_PROPERTY)
        runCatching { socketService.stop() }
        runCatching { roomNode.stop() }
        http.stop(0)
        timer.shutdownNow()
        workers.shutdownNow()
    }

    /**
     * Registers a participant (userId "user-<n>") and returns its JWT-shaped token, whose payload
     * holds participantId and roomName and, for [v2], meetingId.
     */
    fun token(name: String, preset: TestPreset = TestPreset.HOST, v2: Boolean = false): String {
        val n = participantCount.incrementAndGet()
        val payload = buildJsonObject {
            put("participantId", "participant-$n")
            put("roomName", roomName)
            if (v2) put("meetingId", roomName)
        }
        // The third part is the fixed text "sig", not an HMAC-SHA256 over the header and payload
        // as the HS256 header claims, so these tokens would fail a real signature check; only
        // their exact string is recognised, through the participants map.
        val token = listOf("""{"alg":"HS256","typ":"JWT"}""", payload.toString(), "sig")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        participants[token] = ParticipantRecord("user-$n", name, preset, v2)
        return token
    }

    fun participantForToken(token: String?): ParticipantRecord? = token?.let { participants[it] }

    /** Sets the value served for the feature flag [name]. */
    fun setFlag(name: String, value: String) {
        flags[name] = value
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val path = exchange.requestURI.path
            val method = exchange.requestMethod
            val request = exchange.requestBody.readBytes()
            when {
                method == "PUT" && path.startsWith("/uploads/") -> {
                    _uploads[fileLink(path)] = request
                    200 to ""
                }
                method == "GET" && path.startsWith("/files/") -> {
                    val bytes = _uploads[fileLink(path)] ?: throw HttpError(404, "no such file")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                    return
                }
                method == "POST" && path == "/flags/identities/" -> 200 to identityFlags(exchange, request)
                else -> {
                    val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    val participant = participantForToken(auth) ?: throw HttpError(401, "unknown auth token")
                    200 to api(method, path, request, participant)
                }
            }
        } catch (e: HttpError) {
            e.code to buildJsonObject { put("error", e.message) }.toString()
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", e.toString()) }.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The link of the upload whose id is the second path segment of /uploads/.. or /files/.. . */
    private fun fileLink(path: String): String =
        uploadLinks[path.split('/').getOrNull(2)] ?: throw HttpError(404, "unknown upload")

    private fun api(method: String, path: String, request: ByteArray, p: ParticipantRecord): String {
        val json = BaseApiService.json
        val route = "$method $path"
        val pluginAuth = Regex("POST /v1/plugins/([^/]+)/auth").matchEntire(route)
        return when {
            route == "GET /v1/participant" -> json.encodeToString(participantInfo(p))
            route == "GET /v1/participant/preset" -> json.encodeToString(userPreset(p.preset))
            route == "GET /v1/room-node" ->
                json.encodeToString(RoomNodeResponse(title = meetingTitle, roomNodeLink = "http://127.0.0.1:${roomNode.port}"))
            route == "GET /v1/ice-servers" -> json.encodeToString(IceServersResponse(listOf(IceServerData(urls = "stun:127.0.0.1:3478"))))
            route == "GET /v1/plugins" -> json.encodeToString(PluginsResponse(PluginsData(pluginNames.map { (id, name) ->
                PluginData(id, name, "$name plugin", "$baseUrl/plugins/$id/icon.png", false, id != "documents", "$baseUrl/plugins/$id/")
            })))
            pluginAuth != null -> {
                val id = pluginAuth.groupValues[1]
                if (id !in pluginNames) throw HttpError(404, "unknown plugin $id")
                json.encodeToString(PluginAuthResponse(PluginAuthData("plugin-$id-${p.userId}")))
            }
            route == "POST /v1/files/presigned" -> {
                val name = json.decodeFromString<PresignedUrlRequest>(request.decodeToString()).name
                val id = UUID.randomUUID().toString()
                val encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
                val link = "$baseUrl/files/$id/$encoded"
                uploadLinks[id] = link
                json.encodeToString(PresignedUrlResponse(uploadUrl = "$baseUrl/uploads/$id/$encoded", link = link))
            }
            route == "POST /v1/recordings/start" || route == "POST /v1/recordings/stop" -> {
                if (!p.preset.canRecord) throw HttpError(403, "not permitted")
                val start = path.endsWith("start")
                later {
                    recording = start
                    val type = if (start) InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED else InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED
                    roomNode.pushToAll(type, null)
                }
                json.encodeToString(RecordingResponse())
            }
            route == "POST /v1/livestreams/start" || route == "POST /v1/livestreams/stop" -> {
                val start = path.endsWith("start")
                later {
                    liveStreamUrl = if (start) "$baseUrl/live/$roomName.m3u8" else null
                    val update = buildJsonObject {
                        put("state", if (start) "STARTED" else "STOPPED")
                        liveStreamUrl?.let { put("url", it) }
                    }
                    socketService.pushToRoom(SocketServiceUtils.LiveStreamEvent.STATE_UPDATED.id, update.toString().toByteArray())
                }
                json.encodeToString(LiveStreamResponse(state = if (start) "STARTING" else "STOPPING", url = null))
            }
            else -> throw HttpError(404, "no route $route")
        }
    }

    /** Runs [block] shortly after the current reply has gone out. */
    private fun later(block: () -> Unit) {
        timer.schedule({ runCatching(block).onFailure { it.printStackTrace() } }, 100, TimeUnit.MILLISECONDS)
    }

    private fun participantInfo(p: ParticipantRecord) = ParticipantInfo(
        id = p.userId,
        name = p.name,
        picture = null,
        clientSpecificId = "client-${p.userId}",
        organizationId = "org-1",
        presetInfo = PresetInfo(viewType = p.preset.viewType),
        preset = if (p.v2) participantPreset(p.preset) else null,
    )

    private fun participantPreset(t: TestPreset): ParticipantPreset {
        fun produce(allowed: Boolean) = ParticipantProducePreset(if (allowed) "ALLOWED" else "NOT_ALLOWED")
        val permissions = ParticipantPresetPermission(
            acceptWaitingRequests = t.acceptWaitingRequests,
            disableParticipantAudio = t.host,
            disableParticipantScreenSharing = t.host,
            disableParticipantVideo = t.host,
            kickParticipant = t.host,
            pinParticipant = t.host,
            canRecord = t.canRecord,
            waitingRoomType = if (t.waitlisted) "ON_PRIVILEGED_USER_ENTRY" else "SKIP",
            plugins = ParticipantPluginPreset(canStart = t.pluginsStart, canClose = t.pluginsClose),
            polls = ParticipantPollPreset(canCreate = t.pollsCreate, canView = t.pollsView, canVote = t.pollsVote),
            media = ParticipantMediaPreset(audio = produce(t.produceAudio), video = produce(t.produceVideo)),
            chat = ParticipantChatPreset(ParticipantPublicChatPreset(text = t.chatText, files = t.chatFiles)),
            hiddenParticipant = false,
            showParticipantList = true,
        )
        return ParticipantPreset(permissions, maxVideoCount = t.maxVideoCount)
    }

    private fun userPreset(t: TestPreset) = UserPresetDataWrapper(UserPresetData(UserPreset(
        permissions = UserPresetPermissions(
            acceptWaitingRequests = t.acceptWaitingRequests,
            canDisableParticipantAudio = t.host,
            canDisableParticipantVideo = t.host,
            kickParticipant = t.host,
            pinParticipant = t.host,
            canRecord = t.canRecord,
            produce = UserPresetProducePermissions(audio = t.produceAudio, video = t.produceVideo),
            chat = UserPresetChatPermissions(UserPresetChatPublicProps(text = t.chatText, files = t.chatFiles)),
            plugins = UserPresetPluginPermissions(canStart = t.pluginsStart, canClose = t.pluginsClose),
            polls = UserPresetPollPermissions(canCreate = t.pollsCreate, canView = t.pollsView, canVote = t.pollsVote),
        ),
        maxVideoCount = t.maxVideoCount,
    )))

    /** The flags of the identity in the request; the environment key and identifier are required. */
    private fun identityFlags(exchange: HttpExchange, request: ByteArray): String {
        if (exchange.requestHeaders.getFirst("X-Environment-Key").isNullOrEmpty()) throw HttpError(401, "no environment key")
        val identity = BaseApiService.json.parseToJsonElement(request.decodeToString()).jsonObject
        if ((identity["identifier"] as? JsonPrimitive)?.content.isNullOrEmpty()) throw HttpError(400, "no identifier")
        return buildJsonObject {
            putJsonArray("flags") {
                flags.forEach { (name, value) ->
                    addJsonObject {
                        putJsonObject("feature") { put("name", name) }
                        put("enabled", true)
                        put("feature_state_value", value)
                    }
                }
            }
        }.toString()
    }

    private companion object {
        const val SOCKET_SERVICE_PROPERTY = "evbenor.socketservice.url"
        const val FLAGS_PROPERTY = "evbenor.featureflags.url"
    }
}
