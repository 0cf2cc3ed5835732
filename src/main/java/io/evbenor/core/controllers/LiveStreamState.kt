package io.evbenor.core.controllers

/**
 * Live stream state of the meeting. NONE until a stream is started or a state update arrives.
 */
enum class LiveStreamState {
    NONE,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED,
}
