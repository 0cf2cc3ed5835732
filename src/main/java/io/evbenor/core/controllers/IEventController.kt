/*
 * Declares listener registration for meeting events, grouped by kind: self, room, participants,
 * camera, microphone, permissions, plugins, live stream, waitlist, chat, polls, recording and data
 * updates. Each kind has an add method and a matching remove method taking the same listener type,
 * and participant update listeners are in addition tied to one participant. Apart from
 * registration it offers triggerEvent to raise an event by type and dispose for teardown.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.listeners.DytePermissionEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener

interface IEventController {
    /**
     * To unregister, pass the same instance to the matching remove method, since each remove takes
     * the listener itself and no handle is returned by add.
     */
    fun addSelfEventListener(selfEventListener: DyteSelfEventsListener)
    fun removeSelfEventListener(selfEventListener: DyteSelfEventsListener)

    fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)
    fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)

    fun addParticipantEventListener(participantEventsListener: DyteParticipantEventsListener)
    fun removeParticipantEventListener(participantEventsListener: DyteParticipantEventsListener)

    fun addCameraEventListener(cameraEventsListener: DyteCameraEventsListener)
    fun removeCameraEventListener(cameraEventsListener: DyteCameraEventsListener)

    fun addMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener)
    fun removeMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener)

    fun addPermissionEventListener(permissionEventsListener: DytePermissionEventsListener)
    fun removePermissionEventListener(permissionEventsListener: DytePermissionEventsListener)

    fun addPluginEventListener(pluginEventsListener: DytePluginEventsListener)
    fun removePluginEventListener(pluginEventsListener: DytePluginEventsListener)

    fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
    fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)
    fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)

    /**
     * Unlike the other listeners, these are registered against one participant, so removing one
     * needs the same participant and listener pair.
     */
    fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )
    fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )
    /**
     * Drops every update listener registered for the given participant without needing the
     * listener instances.
     */
    fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant)

    fun addChatEventsListener(chatEventsListener: DyteChatEventsListener)
    fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener)

    fun addPollEventsListener(pollEventsListener: DytePollEventsListener)
    fun removePollEventsListener(pollEventsListener: DytePollEventsListener)

    fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)
    fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    fun dispose()

    /**
     * Raises an event from a single DyteEventType value; it is the only method here that raises
     * events, since the rest register, remove or dispose.
     */
    fun triggerEvent(eventType: DyteEventType)
}
