// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

/**
 * No reply came within [SockratesConfiguration.requestTimeoutMillis].
 */
class ResponseTimeoutException(message: String?) : ResponseException(message)
