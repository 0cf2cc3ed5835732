/*
 * Describes each event as a value: objects for plain signals, data classes for events with
 * arguments. EventController.triggerEvent has one branch per entry and picks the listener lists
 * from it, so an entry added here needs a branch there too. Data classes compare by value, objects
 * by identity.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus

/**
 * Every event the controllers raise through IEventController.triggerEvent. Entries without values
 * are objects; the others carry what the listeners receive.
 */
sealed class DyteEventType {
    // region Meeting room
    data object OnMeetingRoomInitStarted : DyteEventType()
    data object OnMeetingRoomInitCompleted : DyteEventType()
    /**
     * The exception reaches each room listener's onMeetingInitFailed unchanged;
     * OnMeetingRoomJoinFailed passes its own to onMeetingRoomJoinFailed the same way.
     */
    data class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()
    data object OnMeetingRoomJoinStarted : DyteEventType()
    /**
     * Carries the self participant, but triggerEvent calls onMeetingRoomJoined on room listeners
     * without it.
     */
    data class OnMeetingRoomJoined(val self: DyteSelfParticipant) : DyteEventType()
    data class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    data object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()
    data object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()
    data object OnMeetingRoomLeaveStarted : DyteEventType()
    data object OnMeetingRoomLeave : DyteEventType()

    /**
     * A socket state name such as "connect" or "disconnect"; [isReconnect] is only set on a
     * connect that ends a reconnect.
     */
    data class OnMeetingStateChanged(val state: String, val isReconnect: Boolean = false) : DyteEventType()
    data object OnHostKicked : DyteEventType()
    data object OnMetaUpdate : DyteEventType()
    // endregion

    // region Recording and live stream
    data object OnMeetingRecordingStarted : DyteEventType()
    data object OnMeetingRecordingStopped : DyteEventType()
    /**
     * Holds the new state itself, unlike OnMeetingRecordingStarted and OnMeetingRecordingStopped,
     * which carry nothing.
     */
    data class OnMeetingRecordingStateUpdated(val state: DyteRecordingState) : DyteEventType()
    data class OnLiveStreamStateUpdated(val state: LiveStreamState) : DyteEventType()
    // endregion

    // region Self
    data object OnSelfAudioUpdate : DyteEventType()
    /**
     * Carries no value, like OnSelfAudioUpdate: what listeners get is read from the self
     * participant at dispatch, not stored in the event.
     */
    data object OnSelfVideoUpdate : DyteEventType()
    data object OnSelfUpdate : DyteEventType()
    /**
     * The only self event that carries a value; it goes to self listeners alone.
     */
    data class OnSelfWaitListStatusUpdate(val waitListStatus: WaitListStatus) : DyteEventType()
    data object OnAudioDevicesChanged : DyteEventType()
    data object OnVideoDevicesChanged : DyteEventType()
    data object OnWebinarPresentRequest : DyteEventType()
    data object OnWebinarStoppedPresenting : DyteEventType()
    // endregion

    // region Waitlist
    data class OnWaitListPeerJoined(val participant: DyteMeetingParticipant) : DyteEventType()
    /**
     * Like OnWaitListPeerJoined, this one and the two below go only to waitlist listeners, with
     * the participant the event names.
     */
    data class OnWaitListPeerAccepted(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnWaitListPeerRejected(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnWaitListPeerClosed(val participant: DyteMeetingParticipant) : DyteEventType()
    // endregion

    // region Participants
    data class OnPeerJoin(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnPeerLeft(val participant: DyteMeetingParticipant) : DyteEventType()
    /**
     * Holds the participant, not its audio state; audioEnabled is read from it when the listeners
     * are called.
     */
    data class OnPeerAudioUpdate(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnPeerVideoUpdate(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnPeerPinned(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnPeerUnpinned(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnActiveSpeakerChanged(val participant: DyteMeetingParticipant) : DyteEventType()
    data object OnNoActiveSpeaker : DyteEventType()
    /**
     * Carries the whole active list, not a change to it; participant listeners receive it as
     * given.
     */
    data class OnActiveParticipantsChanged(val active: List<DyteMeetingParticipant>) : DyteEventType()
    /**
     * Screen share start and end give that participant's update listeners only the generic
     * onUpdate.
     */
    data class OnPeerScreenShareStarted(val participant: DyteMeetingParticipant) : DyteEventType()
    data class OnPeerScreenShareEnded(val participant: DyteMeetingParticipant) : DyteEventType()
    // endregion

    // region Plugins
    data class OnPluginEnabled(val plugin: DytePlugin) : DyteEventType()
    data class OnPluginDisabled(val plugin: DytePlugin) : DyteEventType()
    data class OnPluginFileRequest(val plugin: DytePlugin) : DyteEventType()
    // endregion

    // region Chat and polls
    data class OnNewChatMessage(val message: DyteChatMessage) : DyteEventType()
    /**
     * ChatController passes a copy of its list taken after each change, so a listener holds a list
     * that later messages do not alter.
     */
    data class OnChatUpdates(val messages: List<DyteChatMessage>) : DyteEventType()
    data class OnNewPoll(val poll: DytePollMessage) : DyteEventType()
    data class OnPollUpdates(val polls: List<DytePollMessage>) : DyteEventType()
    // endregion
}
