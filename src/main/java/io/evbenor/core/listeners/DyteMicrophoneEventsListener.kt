package io.evbenor.core.listeners

/**
 * Changes of the local audio devices.
 */
interface DyteMicrophoneEventsListener {
    fun onAudioDevicesChanged() {}
}
