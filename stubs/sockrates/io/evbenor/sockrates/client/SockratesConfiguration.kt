// Stand-in for the socket-service client library, which can't be had here.
package io.evbenor.sockrates.client

/**
 * Settings of a [Sockrates] client.
 *
 * @param requestTimeoutMillis how long [Sockrates.requestResponse] waits for its reply, and how
 * long [Sockrates.disconnect] waits for the server to finish the close handshake.
 */
class SockratesConfiguration(val requestTimeoutMillis: Long = 10_000)
