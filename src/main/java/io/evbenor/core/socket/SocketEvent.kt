package io.evbenor.core.socket

/**
 * Connection-level events of the room-node [Socket].
 */
sealed class SocketEvent {
    /** The socket connected, first time or after a reconnect. */
    object Connect : SocketEvent()

    /** [Socket.connect] was called. */
    object Connecting : SocketEvent()

    object Disconnect : SocketEvent()

    /** A connection attempt failed. */
    object Error : SocketEvent()

    /** The connection came back after a reconnect. */
    object Reconnect : SocketEvent()

    object ReconnectAttempt : SocketEvent()

    /** The server's heartbeat ping arrived. */
    object Ping : SocketEvent()

    /** The answer to the server's ping was sent. */
    object Pong : SocketEvent()

    /** A plain "message" (data sent without an event name) arrived. */
    object Message : SocketEvent()
}
