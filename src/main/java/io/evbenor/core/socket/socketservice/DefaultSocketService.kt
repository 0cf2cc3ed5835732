/*
 * Wraps a Sockrates WebSocket client for one peer in one room. The constructor builds the
 * connection URL and client; connect registers a callback listener; send, requestResponse and
 * disconnect run their client calls on workContext. Each incoming SocketMessage is routed by its
 * integer event to the listeners subscribed for that event. Connection state changes are converted
 * to SocketServiceConnectionState before they reach the connection state listeners. Both listener
 * registries may be filled before or after connect, but disconnect empties them, so callers must
 * subscribe again before a later connect.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.ResponseException
import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesConfiguration
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import io.evbenor.sockrates.client.WebSocketMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import message.v1.SocketMessage

/**
 * A Wrapper class that internally handles client events
 * and dispatches them to appropriate listeners
 */
internal class DefaultSocketService(
    baseUrl: String,
    private val peerId: String,
    roomName: String,
    authToken: String,
    private val workContext: CoroutineDispatcher = Dispatchers.Default
) : SocketService {

    /**
     * A map of EventType and a [Set] of respective [SocketServiceEventListener]
     */
    private val activeEventListeners = ConcurrentHashMap<Int, MutableSet<SocketServiceEventListener>>()

    /**
     * A [Set] of [SocketServiceConnectionStateListener]
     */
    private val connectionStateListeners = CopyOnWriteArraySet<SocketServiceConnectionStateListener>()

    /**
     * Room, peer and token are query parameters on the /ws path of baseUrl and are fixed at
     * construction, so changing any of them needs a new service instance.
     */
    private val url: String = createSocketServiceUrl(baseUrl, peerId, roomName, authToken)
    /**
     * Created eagerly with a default configuration; every connect, send and request goes through
     * this one instance.
     */
    private val wsClient: Sockrates =
        Sockrates(url, SockratesConfiguration())

    override suspend fun connect() {
        withContext(workContext) {
            // Each callback logs first; only state changes and SocketMessage arrivals are
            // forwarded to this service's listeners.
            wsClient.connect(
                object : SockratesWSListener {
                    override fun onClosed(client: Sockrates, code: Int, reason: String) {
                        super.onClosed(client, code, reason)
                        println("DyteMobileClient: SocketService onClosed[$reason]")
                    }

                    override fun onConnectionStateChanged(
                        client: Sockrates,
                        newState: WebSocketConnectionState
                    ) {
                        super.onConnectionStateChanged(client, newState)
                        println("DyteMobileClient: SocketService onConnectionStateChanged[$newState]")
                        // If the conversion throws IllegalArgumentException, the change is only
                        // logged and no connection state listener is told of it.
                        try {
                            val socketServiceConnectionState =
                                SocketServiceConnectionState.createFromSockratesConnectionState(
                                    newState
                                )
                            notifyConnectionStateListeners(socketServiceConnectionState)
                        } catch (e: IllegalArgumentException) {
                            println("DyteMobileClient: SocketService onConnectionStateChanged exception -> ${e.message}")
                        }

                    }

                    override fun onFailure(client: Sockrates, exception: Exception, reason: String) {
                        super.onFailure(client, exception, reason)
                        println("DyteMobileClient: SocketService onFailure[$reason]")
                    }

                    // This raw WebSocketMessage overload only logs; subscribers are reached only
                    // through the SocketMessage overload below.
                    override fun onMessage(client: Sockrates, message: WebSocketMessage) {
                        super.onMessage(client, message)
                        println("DyteMobileClient: SocketService onMessage[$message]")
                    }

                    override fun onMessage(client: Sockrates, message: SocketMessage) {
                        super.onMessage(client, message)
                        println("DyteMobileClient: SocketService onMessage[$message]")
                        notifyEventSubscribers(message)
                    }

                    override fun onOpen(client: Sockrates) {
                        super.onOpen(client)
                        println("DyteMobileClient: SocketService onOpen")
                    }
                })
        }
    }

    override suspend fun disconnect() {
        withContext(workContext) {
            // The registries are emptied after the client call, so no subscription survives into a
            // later connect.
            wsClient.disconnect()
            clear()
        }
    }

    override suspend fun send(event: Int, payload: PlatformPayload?) {
        withContext(workContext) {
            // A fresh id is made for each call, e.g. peer "p1" gives something like "p1-k3x0a".
            val messageId = generateMessageId(peerId)
            wsClient.send(event = event, messageId = messageId, payload = payload)
            println("DyteMobileClient: SocketService send")
        }
    }

    override suspend fun requestResponse(event: Int, payload: PlatformPayload?): PlatformPayload? {
        return withContext(workContext) {
            val messageId = generateMessageId(peerId)
            // Catch clauses are tried in order, so the client's timeout is matched before the
            // general ResponseException. It is rethrown as this package's
            // ResponseTimeoutException, as the interface's @Throws declares. Any other
            // ResponseException yields null, and so does a response without a payload.
            try {
                val response = wsClient.requestResponse(event, messageId, payload)
                println("DyteMobileClient: SocketService requestResponse[$response]")
                response.payload?.toByteArray()
            } catch (timeoutException: io.evbenor.sockrates.client.ResponseTimeoutException) {
                println("DyteMobileClient: SocketService requestResponse timeout exception -> [${timeoutException.message}]")
                throw ResponseTimeoutException(timeoutException.message)
            } catch (e: ResponseException) {
                println("DyteMobileClient: SocketService requestResponse exception -> [${e.message}]")
                null
            }
        }
    }

    override fun subscribe(event: Int, listener: SocketServiceEventListener) {
        val existingEventListeners = activeEventListeners[event]
        // The first subscription for an event creates its set; later subscriptions add to that
        // set.
        if (existingEventListeners == null) {
            // A copy-on-write set notifies listeners in subscription order, ignores a second add
            // of the same instance, and lets listeners (un)subscribe while an event is delivered.
            val newEventListenersSet =
                CopyOnWriteArraySet<SocketServiceEventListener>().also { it.add(listener) }
            activeEventListeners[event] = newEventListenersSet
        } else {
            existingEventListeners.add(listener)
        }
    }

    override fun unsubscribe(event: Int, listener: SocketServiceEventListener) {
        // Unknown events and unknown listeners are ignored. An emptied set stays in the map, and
        // notifyEventSubscribers treats it like a missing set.
        val existingEventListeners = activeEventListeners[event]
        existingEventListeners?.remove(listener)
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.add(listener)
    }

    override fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.remove(listener)
    }

    /**
     * Notify the [SocketServiceEventListener]s subscribed to the event of [socketMessage]
     */
    private fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // Fast exit when nothing at all is subscribed, before the message's event is looked up.
        if (activeEventListeners.isEmpty()) return

        val eventListeners = activeEventListeners[socketMessage.event]
        if (eventListeners.isNullOrEmpty()) return

        // Listeners are called one after another in subscription order. Each gets the event and
        // the result of the payload's toByteArray(), or null when the message has no payload.
        for (listener in eventListeners) {
            listener.onEvent(socketMessage.event, socketMessage.payload?.toByteArray())
        }
    }

    /**
     * Notify the [SocketServiceConnectionStateListener]
     */
    private fun notifyConnectionStateListeners(connectionState: SocketServiceConnectionState) {
        // The copy-on-write set iterates over a snapshot, so listeners may add or remove
        // themselves during notification without an exception.
        for (listener in connectionStateListeners) {
            listener.onConnectionStateChanged(connectionState)
        }
    }

    private fun clear() {
        // Drops every event subscription and every connection state listener at once.
        activeEventListeners.clear()
        connectionStateListeners.clear()
    }

    companion object {
        // Endpoint to connect socket service
        private fun createSocketServiceUrl(baseUrl: String, peerId: String, roomName: String, authToken: String): String {
            return "$baseUrl/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken"
        }

        /**
         * Generates Ids for socket messages
         * Mainly used for RequestResponse messages
         */
        private fun generateMessageId(peerId: String): String {
            // The peer id prefix keeps ids from different peers apart; the random suffix separates
            // this peer's own messages.
            val randomString = generateRandomString()
            return "$peerId-$randomString"
        }

        /**
         * 36 symbols: the ten digits followed by the 26 lowercase letters.
         */
        private val characterSet = charArrayOf(
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'a',
            'b',
            'c',
            'd',
            'e',
            'f',
            'g',
            'h',
            'i',
            'j',
            'k',
            'l',
            'm',
            'n',
            'o',
            'p',
            'q',
            'r',
            's',
            't',
            'u',
            'v',
            'w',
            'x',
            'y',
            'z'
        )

        private fun generateRandomString(idLength: Int = 5): String {
            val idBuilder = StringBuilder()
            var randomIndex: Int
            for (i in 0 until idLength) {
                // nextInt(36) yields an index from 0 to 35, so each position has 36 choices. The
                // default length of 5 gives 36^5 = 60,466,176 possible suffixes, and ids are not
                // checked for repeats.
                randomIndex = Random.nextInt(characterSet.size)
                idBuilder.append(characterSet[randomIndex])
            }
            return idBuilder.toString()
        }
    }
}
