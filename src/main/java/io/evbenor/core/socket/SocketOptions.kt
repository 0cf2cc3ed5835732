package io.evbenor.core.socket

/**
 * Options of the room-node [Socket]: query parameters sent with the handshake and the transport.
 */
class SocketOptions(
    val queryParams: HashMap<String, String>,
    val transport: Transport,
) {
    enum class Transport {
        WEBSOCKET
    }
}
