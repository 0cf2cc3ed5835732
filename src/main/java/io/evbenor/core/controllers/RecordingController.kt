package io.evbenor.core.controllers

import kotlinx.coroutines.launch

/**
 * Starts and stops the meeting recording through the REST API. The state reaches RECORDING or
 * IDLE only when the recording peer joins or leaves the room, not when the request returns.
 */
internal class RecordingController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IRecordingController {

    private val stateLock = Any()

    @Volatile
    override var state: DyteRecordingState = DyteRecordingState.IDLE
        private set

    /**
     * Throws UnsupportedOperationException when the preset does not allow recording. A failed
     * request puts the state back to IDLE.
     */
    override fun start() {
        request("start", DyteRecordingState.STARTING, DyteRecordingState.IDLE) {
            controllerContainer.apiClient.startRecording()
        }
    }

    /**
     * Throws UnsupportedOperationException when the preset does not allow recording. A failed
     * request puts the state back to RECORDING.
     */
    override fun stop() {
        request("stop", DyteRecordingState.STOPPING, DyteRecordingState.RECORDING) {
            controllerContainer.apiClient.stopRecording()
        }
    }

    private fun request(
        action: String,
        pending: DyteRecordingState,
        onFailure: DyteRecordingState,
        call: suspend () -> Unit,
    ) {
        if (!controllerContainer.presetController.canRecord()) {
            throw UnsupportedOperationException("not permitted to $action recording")
        }
        updateState(pending)
        serialScope.launch {
            try {
                call()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("$action recording failed ${e.message}")
                updateState(onFailure, onlyFrom = pending)
            }
        }
    }

    override fun onRecordingPeerJoined() {
        updateState(DyteRecordingState.RECORDING)
    }

    override fun onRecordingPeerLeft() {
        updateState(DyteRecordingState.IDLE)
    }

    /**
     * With onlyFrom set, the state changes only if it still equals onlyFrom, so a late request
     * failure cannot undo a change the room already reported.
     */
    private fun updateState(newState: DyteRecordingState, onlyFrom: DyteRecordingState? = null) {
        synchronized(stateLock) {
            if (onlyFrom != null && state != onlyFrom) return
            state = newState
        }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStateUpdated(newState))
    }
}
