package io.evbenor.core.controllers

/**
 * Recording state of the meeting as this client sees it. STARTING and STOPPING last from the
 * local request until the recording peer joins or leaves the room.
 */
enum class DyteRecordingState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING,
}
