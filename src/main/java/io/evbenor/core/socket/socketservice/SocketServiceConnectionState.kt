package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.WebSocketConnectionState

/**
 * Connection state of the socket service, as its listeners see it.
 */
enum class SocketServiceConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED;

    companion object {
        /**
         * Maps a socket client state. [WebSocketConnectionState.CLOSING] has no counterpart here
         * and throws [IllegalArgumentException].
         */
        fun createFromSockratesConnectionState(state: WebSocketConnectionState): SocketServiceConnectionState =
            when (state) {
                WebSocketConnectionState.CONNECTING -> CONNECTING
                WebSocketConnectionState.OPEN -> CONNECTED
                WebSocketConnectionState.CLOSED -> DISCONNECTED
                WebSocketConnectionState.FAILED -> FAILED
                WebSocketConnectionState.CLOSING ->
                    throw IllegalArgumentException("No socket service state for $state")
            }
    }
}
