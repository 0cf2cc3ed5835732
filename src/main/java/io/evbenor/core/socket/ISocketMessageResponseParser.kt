package io.evbenor.core.socket

/**
 * Parses a room-node message, pushed or acked, of the form {"type": ..., "payload": ...}.
 */
interface ISocketMessageResponseParser {
    /**
     * Throws IllegalArgumentException for a malformed message or an unknown type, and a
     * serialization exception when the payload does not fit the type's model.
     */
    fun parseResponse(response: String): SocketMessageResponse
}
