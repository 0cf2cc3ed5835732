// Stand-in for the meeting backend's socket-service server (one of the REST API, socket.io room
// node, socket service and feature flag stand-ins), used by the tests and the README example.
package io.evbenor.core.stubs.backend

import io.evbenor.core.socket.socketservice.SocketServiceUtils
import message.v1.SocketMessage
import okio.ByteString.Companion.toByteString
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import socket.chat.ChatMessage
import socket.chat.SendChatMessageToRoomRequest
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.Room
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * WebSocket server of the socket service. Clients connect to "/ws?roomID=..&peerID=..&authToken=.."
 * with a token of [backend]; every frame is a binary [SocketMessage]. A request is answered with a
 * frame of the same event and id, carrying the reply payload or an error. Only clients that sent
 * JOIN_ROOM belong to the room and get its pushes.
 */
class SocketServiceStandIn(private val backend: BackendStandIn) {
    /** Loopback port, bound by [start]. */
    val port: Int get() = server.port

    private val _frames = CopyOnWriteArrayList<SocketMessage>()

    /** Every frame received from clients, in arrival order. */
    val frames: List<SocketMessage> get() = _frames

    /** Event ids whose requests are received but never answered, as a server that hangs. */
    val unansweredEvents: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    private class Client(val peerId: String, val participant: ParticipantRecord) {
        /** Set once the client has joined the room. */
        @Volatile
        var peer: Peer? = null
    }

    private val clients = ConcurrentHashMap<WebSocket, Client>()
    private val chatCount = AtomicInteger()
    private val started = CountDownLatch(1)

    @Volatile
    private var roomCreatedAt: Instant? = null

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        /** Refuses the upgrade for another path or an unknown token. */
        override fun onWebsocketHandshakeReceivedAsServer(
            conn: WebSocket, draft: Draft, request: ClientHandshake,
        ): ServerHandshakeBuilder {
            if (clientOf(request.resourceDescriptor) == null) {
                throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown auth token or peer")
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        }

        /** The handshake check has already refused unknown clients. */
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            clientOf(handshake.resourceDescriptor)?.let { clients[conn] = it }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            clients.remove(conn)
        }

        override fun onMessage(conn: WebSocket, message: String) {
            conn.close(CloseFrame.REFUSE, "binary frames only")
        }

        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val bytes = ByteArray(message.remaining()).also { message.get(it) }
            val frame = try {
                SocketMessage.ADAPTER.decode(bytes)
            } catch (e: Exception) {
                conn.close(CloseFrame.REFUSE, "not a socket message")
                return
            }
            _frames.add(frame)
            if (frame.event in unansweredEvents) return
            val client = clients[conn] ?: return
            val reply = try {
                SocketMessage(event = frame.event, id = frame.id, payload = handle(client, frame)?.toByteString())
            } catch (e: Exception) {
                SocketMessage(event = frame.event, id = frame.id, error = e.message ?: e.toString())
            }
            conn.send(SocketMessage.ADAPTER.encode(reply))
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            ex.printStackTrace()
        }

        override fun onStart() {
            started.countDown()
        }
    }

    /** Starts listening on [port]; returns once the server accepts connections. */
    fun start() {
        server.isReuseAddr = true
        server.setDaemon(true)
        server.start()
        check(started.await(5, TimeUnit.SECONDS)) { "socket service did not start" }
    }

    fun stop() {
        server.stop(1000)
    }

    /** Sends [payload] under [event] to every client that joined the room. */
    fun pushToRoom(event: Int, payload: ByteArray) {
        send(SocketMessage(event = event, payload = payload.toByteString()))
    }

    private fun send(message: SocketMessage) {
        val bytes = SocketMessage.ADAPTER.encode(message)
        clients.forEach { (conn, client) -> if (client.peer != null && conn.isOpen) conn.send(bytes) }
    }

    /** The client described by a "/ws?..." resource, or null when its token or peer id is unknown. */
    private fun clientOf(resource: String): Client? {
        val uri = URI.create(resource)
        if (uri.path != "/ws") return null
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }
        val peerId = query["peerID"]?.takeIf { it.isNotEmpty() } ?: return null
        return backend.participantForToken(query["authToken"])?.let { Client(peerId, it) }
    }

    /** Handles one request and returns the reply payload; throws to reply with an error. */
    private fun handle(client: Client, frame: SocketMessage): ByteArray? {
        val payload = frame.payload?.toByteArray() ?: ByteArray(0)
        return when (frame.event) {
            SocketServiceUtils.RoomEvent.JOIN_ROOM.id -> {
                val request = JoinRoomRequest.ADAPTER.decode(payload)
                require(request.room_uuid == backend.roomUuid) { "unknown room ${request.room_uuid}" }
                val peer = request.peer
                client.peer = Peer(
                    peer_id = peer?.peer_id?.ifEmpty { null } ?: client.peerId,
                    user_id = peer?.user_id?.ifEmpty { null } ?: client.participant.userId,
                    display_name = peer?.display_name?.ifEmpty { null } ?: client.participant.name,
                )
                val createdAt = synchronized(this) { roomCreatedAt ?: Instant.now().also { roomCreatedAt = it } }
                Room.ADAPTER.encode(Room(room_id = backend.roomUuid, title = backend.meetingTitle, created_at = createdAt))
            }
            SocketServiceUtils.ChatEvent.SEND_CHAT_MESSAGE_TO_ROOM.id -> {
                val peer = checkNotNull(client.peer) { "join the room first" }
                val request = SendChatMessageToRoomRequest.ADAPTER.decode(payload)
                val message = ChatMessage(
                    chat_id = "chat-${chatCount.incrementAndGet()}",
                    peer_id = peer.peer_id,
                    user_id = peer.user_id,
                    display_name = peer.display_name,
                    payload_type = request.payload_type,
                    payload = request.payload,
                    created_at = System.currentTimeMillis(),
                )
                send(
                    SocketMessage(
                        event = SocketServiceUtils.ChatEvent.CHAT_MESSAGE_RECEIVED.id,
                        payload = ChatMessage.ADAPTER.encode(message).toByteString(),
                    ),
                )
                null
            }
            else -> throw IllegalArgumentException("unknown event ${frame.event}")
        }
    }
}
