package io.evbenor.core.socket.socketservice

import java.util.concurrent.CancellationException
import kotlin.jvm.Throws

/**
 * Interface to allow for communication with the server via specific socket events.
 *
 */
interface SocketService {
    /**
     * Connect to the socket service
     */
    suspend fun connect()

    /**
     * Disconnect from the socket service
     */
    suspend fun disconnect()

    /**
     * Send an event to the server with the associated payload
     */
    suspend fun send(event: Int, payload: PlatformPayload?)

    /**
     * Makes a request to server & obtains corresponding response for the request
     * @return The payload of the response
     *
     * @throws ResponseTimeoutException if response failed to arrive in time
     * @throws CancellationException if request was cancelled
     */
    @Throws(ResponseTimeoutException::class, CancellationException::class)
    suspend fun requestResponse(event: Int, payload: PlatformPayload?): PlatformPayload?

    /**
     * Subscribe to a specific event
     * Ensure to pass the same [SocketServiceEventListener] instance when
     * unsubscribing this listener
     */
    fun subscribe(event: Int, listener: SocketServiceEventListener)

    /**
     * Unsubscribe from a specific event
     * Ensure to pass the same [SocketServiceEventListener] object used while
     * subscribing
     */
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)

    /**
     * Subscribe to Connection State changes
     */
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)

    /**
     * Unsubscribe from Connection State changes
     */
    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)
}
