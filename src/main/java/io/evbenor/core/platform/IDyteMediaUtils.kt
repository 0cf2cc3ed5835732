/*
 * Platform contract for routing call audio, listing the audio and video capture devices, choosing
 * one and reading which one is currently selected.
 */
package io.evbenor.core.platform

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/**
 * Audio routing and capture-device selection.
 */
interface IDyteMediaUtils {
    fun init()
    fun routeAudioFromSpeakerphone()
    fun setAudioDevice(device: DyteAudioDevice)
    fun getAudioDevices(): List<DyteAudioDevice>
    fun getSelectedAudioDevice(): DyteAudioDevice
    fun getVideoDevices(): List<DyteVideoDevice>
    fun setVideoDevice(device: DyteVideoDevice)
    fun getSelectedVideoDevice(): DyteVideoDevice
}
