package io.evbenor.core.socket.socketservice

/**
 * Receives the server's pushes for the events it is subscribed to with [SocketService.subscribe].
 */
fun interface SocketServiceEventListener {
    fun onEvent(event: Int, payload: PlatformPayload?)
}
