// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

/**
 * A request got no usable reply: the reply carried an error, the request could not be sent, or the
 * connection ended before the reply came.
 */
open class ResponseException(message: String?) : Exception(message)
