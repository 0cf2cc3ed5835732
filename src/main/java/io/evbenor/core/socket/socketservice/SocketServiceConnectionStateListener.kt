package io.evbenor.core.socket.socketservice

/**
 * Receives the connection state changes of the socket service.
 */
fun interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(state: SocketServiceConnectionState)
}
