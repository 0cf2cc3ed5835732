// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

import message.v1.SocketMessage

/**
 * Callbacks of a [Sockrates] connection. They run on the client's network threads.
 */
interface SockratesWSListener {
    fun onOpen(client: Sockrates) {}

    /** The connection closed normally, by either side. */
    fun onClosed(client: Sockrates, code: Int, reason: String) {}

    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {}

    /** The connection could not be made, or broke. */
    fun onFailure(client: Sockrates, exception: Exception, reason: String) {}

    /** A frame that is not a readable [SocketMessage]. */
    fun onMessage(client: Sockrates, message: WebSocketMessage) {}

    /** A [SocketMessage] that is not the reply to a pending request. */
    fun onMessage(client: Sockrates, message: SocketMessage) {}
}
