package io.evbenor.core.controllers

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.LiveStreamResponse
import io.evbenor.core.socket.socketservice.PlatformPayload
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Starts and stops the meeting's live stream through the REST API, and follows the state updates
 * that the socket service pushes. Pushed updates are applied on serialScope, in arrival order.
 */
internal class LiveStreamController(
    controllerContainer: IControllerContainer,
    private val socketService: SocketService,
) : BaseController(controllerContainer), ILiveStreamController {

    private val stateLock = Any()

    @Volatile
    override var state: LiveStreamState = LiveStreamState.NONE
        private set

    @Volatile
    override var liveStreamUrl: String? = null
        private set

    /**
     * Subscribes once, before the socket service connects. The service drops its listeners on
     * disconnect, so a new connection needs a new controller.
     */
    override fun init() {
        socketService.subscribe(SocketServiceUtils.LiveStreamEvent.STATE_UPDATED.id) { _, payload ->
            val bytes = payload ?: return@subscribe
            serialScope.launch { onStateUpdated(bytes) }
        }
    }

    /**
     * The state is STARTING when this returns. A failed request puts the previous state back.
     */
    override fun start() {
        request("start", LiveStreamState.STARTING) { controllerContainer.apiClient.startLiveStream() }
    }

    /**
     * The state is STOPPING when this returns. A failed request puts the previous state back.
     */
    override fun stop() {
        request("stop", LiveStreamState.STOPPING) { controllerContainer.apiClient.stopLiveStream() }
    }

    /**
     * Moves to pending, then applies the state that call reports, unless a pushed update has
     * moved on from pending meanwhile.
     */
    private fun request(action: String, pending: LiveStreamState, call: suspend () -> LiveStreamResponse) {
        val previous = state
        update(pending, liveStreamUrl)
        serialScope.launch {
            try {
                val response = call()
                applyReported(response.state, response.url, onlyFrom = pending)
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("$action live stream failed ${e.message}")
                update(previous, liveStreamUrl, onlyFrom = pending)
            }
        }
    }

    /**
     * The payload is UTF-8 JSON such as {"state":"STARTED","url":"..."}. A payload that cannot be
     * read is logged and dropped.
     */
    private fun onStateUpdated(payload: PlatformPayload) {
        try {
            val json = BaseApiService.json.parseToJsonElement(payload.decodeToString()).jsonObject
            applyReported(
                json["state"]?.jsonPrimitive?.contentOrNull,
                json["url"]?.jsonPrimitive?.contentOrNull,
            )
        } catch (e: Exception) {
            controllerContainer.loggerController.traceError("invalid live stream update ${e.message}")
        }
    }

    /**
     * An unknown or missing state keeps the current one. The url is replaced when one is given and
     * cleared once the stream is stopped. A request's reply passes onlyFrom, so it cannot undo a
     * state that a pushed update already set.
     */
    private fun applyReported(reportedState: String?, reportedUrl: String?, onlyFrom: LiveStreamState? = null) {
        val newState = LiveStreamState.entries.firstOrNull { it.name.equals(reportedState, ignoreCase = true) } ?: state
        val newUrl = when {
            newState == LiveStreamState.STOPPED || newState == LiveStreamState.NONE -> null
            reportedUrl != null -> reportedUrl
            else -> liveStreamUrl
        }
        update(newState, newUrl, onlyFrom)
    }

    /**
     * Triggers the event only when the state or the url changes. With onlyFrom set, nothing
     * changes unless the state still equals onlyFrom.
     */
    private fun update(newState: LiveStreamState, newUrl: String?, onlyFrom: LiveStreamState? = null) {
        synchronized(stateLock) {
            if (onlyFrom != null && state != onlyFrom) return
            if (newState == state && newUrl == liveStreamUrl) return
            liveStreamUrl = newUrl
            state = newState
        }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStateUpdated(newState))
    }
}
