// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

import okio.ByteString

/**
 * An incoming frame that can't be read as a message.v1.SocketMessage: a text frame ([text] set),
 * or a binary frame whose bytes don't decode ([bytes] set).
 */
data class WebSocketMessage(val text: String?, val bytes: ByteString?)
