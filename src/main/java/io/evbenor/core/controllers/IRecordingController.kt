/*
 * Exposes the recording state, starts and stops recording, and tracks recording peers.
 */
package io.evbenor.core.controllers

interface IRecordingController {
    val state: DyteRecordingState

    fun start()
    fun stop()
    fun onRecordingPeerJoined()
    fun onRecordingPeerLeft()
}
