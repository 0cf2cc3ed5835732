package io.evbenor.core.listeners

/**
 * Changes of the local cameras.
 */
interface DyteCameraEventsListener {
    fun onVideoDevicesChanged() {}
}
