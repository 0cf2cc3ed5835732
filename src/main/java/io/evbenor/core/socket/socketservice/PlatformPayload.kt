package io.evbenor.core.socket.socketservice

/**
 * The bytes of a socket service message: a protobuf-encoded request, response or event.
 */
typealias PlatformPayload = ByteArray
