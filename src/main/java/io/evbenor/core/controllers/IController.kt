/*
 * Declares meeting setup and entry for use inside this module only: two init overloads, one for
 * each meeting info model, join and leave, plus read-only access to the self participant, the room
 * participants and feature objects such as chat, polls, recording, plugins, webinar and live
 * stream.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

internal interface IController {
    fun init(dyteMeetingInfoV2: DyteMeetingInfoV2)

    fun init(dyteMeetingInfo: DyteMeetingInfo)

    val self: DyteSelfParticipant

    fun joinRoom()

    fun leaveRoom()

    val recording: DyteRecording

    val meetingParticipant: DyteRoomParticipants

    val chat: DyteChat

    val polls: DytePoll

    val meta: DyteMeta

    val plugins: DytePlugins

    val webinar: DyteWebinar

    val liveStream: DyteLiveStream
}
