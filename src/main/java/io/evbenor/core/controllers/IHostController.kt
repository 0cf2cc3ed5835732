/*
 * Lists host actions: mute audio or video for all or for one participant, kick everyone or one id,
 * and pin or unpin a participant.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant

interface IHostController {
    fun muteAllAudio(allowUnmute: Boolean)
    fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant)
    fun muteAllVideo()
    fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant)
    fun kickAll()
    fun kick(id: String)
    fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant)
    fun unpinParticipant()
}
