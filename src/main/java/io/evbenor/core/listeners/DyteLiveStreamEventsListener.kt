package io.evbenor.core.listeners

import io.evbenor.core.controllers.LiveStreamState

/**
 * Changes of the room's live stream.
 */
interface DyteLiveStreamEventsListener {
    fun onLiveStreamStateUpdated(state: LiveStreamState) {}
}
