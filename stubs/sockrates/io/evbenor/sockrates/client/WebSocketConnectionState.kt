// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

/**
 * State of the WebSocket of a [Sockrates] client. CLOSED and FAILED end a connection.
 */
enum class WebSocketConnectionState {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
    FAILED,
}
