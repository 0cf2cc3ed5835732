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
        if (!controllerContainer.presetController.canRecord()) {
            throw UnsupportedOperationException("not permitted to start recording")
        }
        updateState(DyteRecordingState.STARTING)
        serialScope.launch {
            try {
                controllerContainer.apiClient.startRecording()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("start recording failed ${e.message}")
                updateState(DyteRecordingState.IDLE, onlyFrom = DyteRecordingState.STARTING)
            }
        }
    }

    /**
     * Throws UnsupportedOperationException when the preset does not allow recording. A failed
     * request puts the state back to RECORDING.
     */
    override fun stop() {
        if (!controllerContainer.presetController.canRecord()) {
            throw UnsupportedOperationException("not permitted to stop recording")
        }
        updateState(DyteRecordingState.STOPPING)
        serialScope.launch {
            try {
                controllerContainer.apiClient.stopRecording()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("stop recording failed ${e.message}")
                updateState(DyteRecordingState.RECORDING, onlyFrom = DyteRecordingState.STOPPING)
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
