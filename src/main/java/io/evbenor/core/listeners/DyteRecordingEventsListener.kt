package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteRecordingState

/**
 * The room's recording starting, stopping or changing state.
 */
interface DyteRecordingEventsListener {
    fun onMeetingRecordingStarted() {}
    fun onMeetingRecordingStopped() {}
    fun onMeetingRecordingStateUpdated(state: DyteRecordingState) {}
}
