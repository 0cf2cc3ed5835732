/*
 * Holds the local participant, a room-joined flag, and the selected and available audio and video
 * devices. Each enable or disable request has a matching on-callback for when the change
 * completes.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice

interface ISelfController {
    val self: DyteSelfParticipant
    val roomJoined: Boolean
    val selectedAudioDevice: DyteAudioDevice
    val audioDevices: List<DyteAudioDevice>
    val selectedVideoDevice: DyteVideoDevice
    val videoDevices: List<DyteVideoDevice>

    fun onUpdate()
    fun disableAudio()
    fun onAudioDisabled()
    fun enableAudio()
    fun onAudioEnabled()
    fun disableVideo()
    fun onVideoDisabled()
    fun enableVideo()
    /**
     * Of the on-callbacks, only this one carries a value, the video producer id.
     */
    fun onVideoEnabled(videoProducerId: String)
    fun onAudioDevicesChanged()
    fun onVideoDevicesChanged()
    fun onEnteredInRoom()
    /**
     * setDevice is overloaded, with one version for an audio device and one for a video device.
     */
    fun setDevice(dyteAudioDevice: DyteAudioDevice)
    fun setDevice(dyteVideoDevice: DyteVideoDevice)
}
