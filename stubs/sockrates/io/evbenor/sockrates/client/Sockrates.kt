// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import message.v1.SocketMessage
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket client of the socket service. Every frame is a binary [SocketMessage]. The reply to a
 * [requestResponse] is the frame with the same message id; every other frame goes to the listener
 * given to [connect]. One connection at a time.
 */
class Sockrates(private val url: String, private val config: SockratesConfiguration) {

    // Daemon threads, so an idle client never keeps the process alive.
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(
            Dispatcher(
                Executors.newCachedThreadPool { runnable ->
                    Thread(runnable, "sockrates").apply { isDaemon = true }
                }
            )
        )
        .build()

    /** Requests waiting for their reply, by message id. */
    private val pendingResponses = ConcurrentHashMap<String, CompletableDeferred<SocketMessage>>()

    // Guarded by this object's lock.
    private var connection: Connection? = null

    /** State of the latest connection. */
    @Volatile
    var connectionState: WebSocketConnectionState = WebSocketConnectionState.CLOSED
        private set

    /**
     * Opens the WebSocket and returns once it is open or has failed. Failures are reported to
     * [listener]'s onFailure, never thrown. Does nothing while a connection is connecting, open or
     * closing.
     */
    suspend fun connect(listener: SockratesWSListener) {
        val newConnection = synchronized(this) {
            val current = connection
            if (current != null && !current.finished) return
            Connection(listener).also { connection = it }
        }
        newConnection.updateState(WebSocketConnectionState.CONNECTING)
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            newConnection.fail(e)
            return
        }
        newConnection.socket = httpClient.newWebSocket(request, newConnection)
        try {
            newConnection.settled.await()
        } catch (e: CancellationException) {
            newConnection.finish(WebSocketConnectionState.CLOSED) {}
            newConnection.socket?.cancel()
            throw e
        }
    }

    /**
     * Closes the connection and returns once the server has answered the close, or after the
     * request timeout, when the socket is dropped.
     */
    suspend fun disconnect() {
        val current = synchronized(this) { connection } ?: return
        if (current.finished) return
        val socket = current.socket
        if (socket != null && connectionState == WebSocketConnectionState.OPEN) {
            current.updateState(WebSocketConnectionState.CLOSING)
            current.closeRequested = true
            socket.close(NORMAL_CLOSURE, CLIENT_CLOSE_REASON)
            // onClosed finishes the connection when the server answers the close.
            if (withTimeoutOrNull(config.requestTimeoutMillis) { current.ended.await() } != null) return
        }
        current.finish(WebSocketConnectionState.CLOSED) {
            current.listener.onClosed(this, NORMAL_CLOSURE, CLIENT_CLOSE_REASON)
        }
        socket?.cancel()
    }

    /**
     * Sends one message without waiting for a reply.
     *
     * @return false when the connection is not open, so nothing was sent
     */
    suspend fun send(event: Int, messageId: String, payload: ByteArray?): Boolean {
        val socket = openSocket() ?: return false
        return socket.send(encode(event, messageId, payload))
    }

    /**
     * Sends one message and waits for the reply with the same [messageId].
     *
     * @throws ResponseTimeoutException if no reply came within the request timeout
     * @throws ResponseException if the reply carries an error, the connection is not open, or it
     * ended before the reply came
     */
    suspend fun requestResponse(event: Int, messageId: String, payload: ByteArray?): SocketMessage {
        val socket = openSocket() ?: throw ResponseException("Not connected, request $messageId not sent")
        val reply = CompletableDeferred<SocketMessage>()
        pendingResponses[messageId] = reply
        try {
            if (!socket.send(encode(event, messageId, payload))) {
                throw ResponseException("Connection closing, request $messageId not sent")
            }
            val response = withTimeoutOrNull(config.requestTimeoutMillis) { reply.await() }
                ?: throw ResponseTimeoutException(
                    "No reply to request $messageId within ${config.requestTimeoutMillis} ms"
                )
            response.error?.let { throw ResponseException(it) }
            return response
        } finally {
            pendingResponses.remove(messageId)
        }
    }

    private fun openSocket(): WebSocket? {
        val current = synchronized(this) { connection } ?: return null
        if (current.finished || connectionState != WebSocketConnectionState.OPEN) return null
        return current.socket
    }

    private fun encode(event: Int, messageId: String, payload: ByteArray?): ByteString =
        SocketMessage.ADAPTER.encodeByteString(
            SocketMessage(event = event, id = messageId, payload = payload?.toByteString())
        )

    private fun failPendingResponses(reason: String) {
        for (messageId in pendingResponses.keys.toList()) {
            pendingResponses.remove(messageId)?.completeExceptionally(ResponseException(reason))
        }
    }

    /**
     * One WebSocket connection. Its callbacks are ignored once it has finished.
     */
    private inner class Connection(val listener: SockratesWSListener) : WebSocketListener() {
        @Volatile
        var socket: WebSocket? = null

        /** True once [disconnect] has sent this side's close. */
        @Volatile
        var closeRequested = false

        /** True once the connection reached CLOSED or FAILED. */
        @Volatile
        var finished = false
            private set

        /** Completes once the connection is open or has finished. */
        val settled = CompletableDeferred<Unit>()

        /** Completes once the connection has finished. */
        val ended = CompletableDeferred<Unit>()

        /**
         * Moves the client to [newState] and tells the listener.
         *
         * @return false, with nothing changed, if this connection has finished or is already in
         * [newState]
         */
        fun updateState(newState: WebSocketConnectionState, finishing: Boolean = false): Boolean {
            synchronized(this@Sockrates) {
                if (connection !== this || finished || connectionState == newState) return false
                connectionState = newState
                finished = finishing
            }
            listener.onConnectionStateChanged(this@Sockrates, newState)
            return true
        }

        /**
         * Ends this connection once: moves to [newState], calls [report], fails the pending
         * requests and wakes whoever waits for the connection.
         */
        fun finish(newState: WebSocketConnectionState, report: () -> Unit) {
            if (!updateState(newState, finishing = true)) return
            report()
            failPendingResponses("Connection ended before the reply came")
            settled.complete(Unit)
            ended.complete(Unit)
        }

        fun fail(throwable: Throwable) {
            val exception = throwable as? Exception ?: Exception(throwable)
            finish(WebSocketConnectionState.FAILED) {
                listener.onFailure(
                    this@Sockrates,
                    exception,
                    throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (updateState(WebSocketConnectionState.OPEN)) {
                listener.onOpen(this@Sockrates)
            } else {
                // Given up on before it opened.
                webSocket.cancel()
            }
            settled.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (finished) return
            listener.onMessage(this@Sockrates, WebSocketMessage(text = text, bytes = null))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (finished) return
            val message = try {
                SocketMessage.ADAPTER.decode(bytes)
            } catch (e: Exception) {
                null
            }
            if (message == null) {
                listener.onMessage(this@Sockrates, WebSocketMessage(text = null, bytes = bytes))
                return
            }
            val pending = if (message.id.isEmpty()) null else pendingResponses.remove(message.id)
            if (pending != null) {
                pending.complete(message)
            } else {
                listener.onMessage(this@Sockrates, message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The server started or answered the close handshake; answer it in turn (a no-op if
            // this side already sent its close).
            updateState(WebSocketConnectionState.CLOSING)
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(WebSocketConnectionState.CLOSED) {
                listener.onClosed(this@Sockrates, code, reason)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The socket cut during this side's close handshake still ends the connection closed.
            if (closeRequested) onClosed(webSocket, NORMAL_CLOSURE, CLIENT_CLOSE_REASON) else fail(t)
        }
    }

    private companion object {
        const val NORMAL_CLOSURE = 1000
        const val CLIENT_CLOSE_REASON = "Client disconnect"
    }
}
