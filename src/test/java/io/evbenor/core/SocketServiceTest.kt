package io.evbenor.core

import io.evbenor.core.socket.socketservice.DefaultSocketService
import io.evbenor.core.socket.socketservice.ResponseTimeoutException
import io.evbenor.core.socket.socketservice.SocketServiceConnectionState
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.stubs.backend.BackendStandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import socket.chat.SendChatMessageToRoomRequest
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.Room

/** The socket service client against the socket-service stand-in, alone and as Controller uses it to join. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SocketServiceTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own started
     * backend, fresh loopback ports and an empty frame log, closed again by stop.
     */
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    private fun service(peerId: String) =
        DefaultSocketService(backend.socketServiceUrl, peerId, backend.roomName, backend.token(peerId))

    private fun joinRequest(peerId: String, roomUuid: String = backend.roomUuid) =
        JoinRoomRequest.ADAPTER.encode(JoinRoomRequest(peer = Peer(peer_id = peerId), room_uuid = roomUuid))

    @Test
    fun connectRequestResponseSendAndDisconnect() = runBlocking {
        val service = service("p1")
        val states = CopyOnWriteArrayList<SocketServiceConnectionState>()
        service.addConnectionStateListener { states += it }
        service.connect()
        assertEquals(listOf(SocketServiceConnectionState.CONNECTING, SocketServiceConnectionState.CONNECTED), states)

        val reply = service.requestResponse(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, joinRequest("p1"))
        // A non-null reply is the encoded Room; the !! fails the test if the join got an error
        // reply instead.
        assertEquals(backend.roomUuid, Room.ADAPTER.decode(reply!!).room_id)

        val chat = SendChatMessageToRoomRequest(payload = "hi")
        service.send(SocketServiceUtils.ChatEvent.SEND_CHAT_MESSAGE_TO_ROOM.id, SendChatMessageToRoomRequest.ADAPTER.encode(chat))
        awaitCondition("sent frame received") { backend.socketService.frames.size == 2 }
        val (request, sent) = backend.socketService.frames
        assertEquals(SocketServiceUtils.ChatEvent.SEND_CHAT_MESSAGE_TO_ROOM.id, sent.event)
        assertEquals(chat, SendChatMessageToRoomRequest.ADAPTER.decode(sent.payload!!))
        // Every frame id must be "p1-" followed by five lowercase letters or digits, and the
        // request and chat frames must not share an id.
        listOf(request, sent).forEach { assertTrue(it.id, Regex("p1-[0-9a-z]{5}").matches(it.id)) }
        assertTrue(request.id != sent.id)

        service.disconnect()
        // CLOSING has no counterpart and is only logged; disconnect then drops the listeners.
        val heard = listOf(SocketServiceConnectionState.CONNECTING, SocketServiceConnectionState.CONNECTED, SocketServiceConnectionState.DISCONNECTED)
        assertEquals(heard, states)
        // A second connect and disconnect must add nothing to states, showing the listener is gone
        // and not merely skipped for CLOSING.
        service.connect()
        service.disconnect()
        assertEquals(heard, states)
    }

    @Test
    fun aPushedEventReachesItsSubscribersInOrderUntilUnsubscribed() = runBlocking {
        val service = service("p1")
        service.connect()
        service.requestResponse(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, joinRequest("p1"))!!
        val heard = CopyOnWriteArrayList<String>()
        val event = SocketServiceUtils.LiveStreamEvent.STATE_UPDATED.id
        // The first listener unsubscribes itself while the event is being delivered.
        val first = object : SocketServiceEventListener {
            override fun onEvent(event: Int, payload: ByteArray?) {
                heard += "first:$event:${payload!!.decodeToString()}"
                // Removing itself here must neither throw nor keep second from hearing this same
                // push; only the next push shows that it is gone.
                service.unsubscribe(event, this)
            }
        }
        val second = SocketServiceEventListener { e, payload -> heard += "second:$e:${payload!!.decodeToString()}" }
        service.subscribe(event, first)
        service.subscribe(event, second)
        // Subscribed to a different event id, so it must stay silent: neither assertion below has
        // a "chat" entry.
        service.subscribe(SocketServiceUtils.ChatEvent.CHAT_MESSAGE_RECEIVED.id) { _, _ -> heard += "chat" }

        backend.socketService.pushToRoom(event, "a".toByteArray())
        awaitCondition("both heard a: $heard") { heard.size == 2 }
        assertEquals(listOf("first:$event:a", "second:$event:a"), heard)

        backend.socketService.pushToRoom(event, "b".toByteArray())
        awaitCondition("second heard b: $heard") { "second:$event:b" in heard }
        // Exactly three entries: b reached second only, since first unsubscribed itself while
        // hearing a.
        assertEquals(listOf("first:$event:a", "second:$event:a", "second:$event:b"), heard)
        service.disconnect()
    }

    @Test
    fun aRequestWithoutReplyTimesOutAndAnErrorReplyGivesNull() = runBlocking {
        val service = service("p1")
        service.connect()
        // An unknown room uuid draws an error reply, which requestResponse returns as null rather
        // than throwing.
        assertNull(service.requestResponse(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, joinRequest("p1", roomUuid = "other-room")))

        backend.socketService.unansweredEvents += SocketServiceUtils.RoomEvent.JOIN_ROOM.id
        try {
            service.requestResponse(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, joinRequest("p1"))
            fail("no timeout")
        } catch (e: ResponseTimeoutException) {
            // Two frames in all, the error-answered join and the unanswered one, so the request
            // was not sent again while waiting.
            assertEquals(2, backend.socketService.frames.size)
        }
        service.disconnect()
    }

    @Test
    fun joinRoomSendsTheJoinRequestToTheSocketService() {
        val client = TestClient(backend, backend.token("Ada")).join()
        val self = client.controller.self
        // single fails unless Controller sent exactly one JOIN_ROOM frame during init and join.
        val frame = backend.socketService.frames.single { it.event == SocketServiceUtils.RoomEvent.JOIN_ROOM.id }
        val request = JoinRoomRequest.ADAPTER.decode(frame.payload!!)
        assertEquals(backend.roomUuid, request.room_uuid)
        assertEquals(Peer(peer_id = self.id, user_id = self.userId, display_name = "Ada"), request.peer)
        assertTrue(frame.id.startsWith("${self.id}-"))
    }

    @Test
    fun theJoinGoesOnOverTheRoomNodeWhenTheJoinRequestTimesOut() {
        // Set before the client exists, so the one JOIN_ROOM frame Controller sends is logged but
        // never answered.
        backend.socketService.unansweredEvents += SocketServiceUtils.RoomEvent.JOIN_ROOM.id
        val client = TestClient(backend, backend.token("Ada")).join()
        assertEquals(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, backend.socketService.frames.single().event)
        // The client still reaches "joined", and the room node lists this peer as its only joined
        // peer, so the join went on there after the timeout.
        assertEquals(listOf(client.controller.self.id), backend.roomNode.joinedPeerIds())
    }
}
