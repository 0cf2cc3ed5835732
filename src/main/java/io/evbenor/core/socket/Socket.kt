package io.evbenor.core.socket

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.engineio.client.transports.WebSocket
import io.socket.engineio.parser.Packet
import io.socket.thread.EventThread
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import io.socket.client.Socket as IoSocket
import io.socket.engineio.client.Transport as EngineTransport

/**
 * Connection to the room node. [block] registers the handlers; nothing is sent before
 * [connect].
 *
 * Handlers run one at a time, in arrival order, on this socket's own handler thread, never on
 * the client library's event thread. Acks arrive on the event thread, so a handler may wait on
 * [emitAck] without holding up the ack it waits for.
 */
class Socket(url: String, options: SocketOptions, block: Socket.() -> Unit) {

    private val socket: IoSocket = IO.socket(url, IO.Options().apply {
        // One manager per socket: a second meeting in the same process does not share a connection.
        forceNew = true
        transports = arrayOf(
            when (options.transport) {
                SocketOptions.Transport.WEBSOCKET -> WebSocket.NAME
            }
        )
        // Used when the URL carries no query of its own; the library prefers the URL's query.
        query = options.queryParams.entries
            .joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
            .ifEmpty { null }
    })

    private val handlerExecutor = ThreadPoolExecutor(
        1, 1, HANDLER_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, LinkedBlockingQueue()
    ) { runnable ->
        Thread(runnable, "room-socket-handlers").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    private val connectingHandlers = CopyOnWriteArrayList<() -> Unit>()
    private val pingHandlers = CopyOnWriteArrayList<() -> Unit>()
    private val pongHandlers = CopyOnWriteArrayList<() -> Unit>()

    init {
        // Heartbeats are transport packets that the library does not report, so they are read
        // from each transport the manager opens (one per connection, and again after a reconnect).
        socket.io().on(Manager.EVENT_TRANSPORT) { args ->
            (args.firstOrNull() as? EngineTransport)?.on(EngineTransport.EVENT_PACKET) { packetArgs ->
                if ((packetArgs.firstOrNull() as? Packet<*>)?.type == Packet.PING) {
                    pingHandlers.forEach { dispatch(it) }
                    // The engine answers the ping on this same event-thread turn; the next turn
                    // comes after the answer was sent.
                    EventThread.nextTick { pongHandlers.forEach { dispatch(it) } }
                }
            }
        }
        block()
    }

    fun on(event: SocketEvent, handler: () -> Unit) {
        when (event) {
            SocketEvent.Connect -> socket.on(IoSocket.EVENT_CONNECT) { dispatch(handler) }
            SocketEvent.Connecting -> connectingHandlers.add(handler)
            SocketEvent.Disconnect -> socket.on(IoSocket.EVENT_DISCONNECT) { dispatch(handler) }
            SocketEvent.Error -> socket.on(IoSocket.EVENT_CONNECT_ERROR) { dispatch(handler) }
            SocketEvent.Reconnect -> socket.io().on(Manager.EVENT_RECONNECT) { dispatch(handler) }
            SocketEvent.ReconnectAttempt -> socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT) { dispatch(handler) }
            SocketEvent.Ping -> pingHandlers.add(handler)
            SocketEvent.Pong -> pongHandlers.add(handler)
            SocketEvent.Message -> socket.on(MESSAGE_EVENT) { dispatch(handler) }
        }
    }

    /**
     * Listens to a server event whose first argument is the data string. ack answers the
     * server's ack callback; it does nothing when the server asked for none.
     */
    fun on(event: String, handler: (data: String, ack: () -> Unit) -> Unit) {
        socket.on(event) { received ->
            // The client library (2.1) replays events that arrived before the connect
            // confirmation with the event name as their first argument; it is dropped here.
            val args =
                if (received.size > 1 && received[0] == event) received.drop(1) else received.toList()
            val serverAck = args.lastOrNull() as? Ack
            args.firstOrNull()?.takeUnless { it is Ack }?.toString()?.let { data ->
                dispatch { handler(data) { serverAck?.call() } }
            }
        }
    }

    /**
     * Starts connecting. The outcome arrives as [SocketEvent.Connect] or [SocketEvent.Error];
     * the library keeps retrying after an error.
     */
    suspend fun connect() {
        connectingHandlers.forEach { dispatch(it) }
        socket.connect()
    }

    /**
     * Emits [data] and suspends until the server's ack, returning its first argument. Returns
     * null when no ack arrives within 15 seconds. Messages emitted before the connection is up
     * are sent once it is.
     */
    suspend fun emitAck(event: String, data: String): String? =
        withTimeoutOrNull(ACK_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { continuation ->
                socket.emit(event, arrayOf<Any>(data), Ack { args ->
                    if (continuation.isActive) {
                        continuation.resume(args.firstOrNull()?.toString())
                    }
                })
            }
        }

    /**
     * Emits [data] without waiting; the server's ack is ignored.
     */
    fun emitAckAsync(event: String, data: String) {
        socket.emit(event, arrayOf<Any>(data), Ack { })
    }

    /**
     * Closes the connection and stops reconnecting. [SocketEvent.Disconnect] is still reported.
     */
    fun disconnect() {
        socket.disconnect()
    }

    private fun dispatch(handler: () -> Unit) {
        handlerExecutor.execute {
            try {
                handler()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private companion object {
        const val ACK_TIMEOUT_MILLIS = 15_000L
        const val HANDLER_THREAD_KEEP_ALIVE_SECONDS = 30L

        /** Event for data the server sends without an event name. */
        const val MESSAGE_EVENT = "message"

        fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
    }
}
