package io.evbenor.core.socket.socketservice

/**
 * Thrown by [SocketService.requestResponse] when the response did not arrive in time.
 */
class ResponseTimeoutException(message: String?) : Exception(message)
