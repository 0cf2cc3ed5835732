/*
 * Routes each DyteEventType to the listener lists of its category and, for some self and
 * participant events, also to the update listeners stored under that participant's id. Thirteen
 * category lists and one map of per-participant lists are the only state; the add and remove
 * methods edit them from any thread, and triggerEvent reads them. Where an event reaches several
 * lists, its branch fixes the order. dispose empties all of it, and later adds and events work on
 * the same emptied collections.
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
import io.evbenor.core.models.DyteSelfParticipant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the listeners per category and hands each event to the matching ones. Listeners may be
 * added and removed from any thread, also from inside a callback. Callbacks run synchronously on
 * the thread that triggers the event; an exception thrown by one listener is printed and does not
 * stop the others.
 *
 * Built while the container is still being constructed, so the container is only read when an
 * event needs the self participant.
 */
internal class EventController(private val controllerContainer: IControllerContainer) : IEventController {
    /**
     * A copy-on-write list hands each loop a snapshot, so a listener that adds or removes
     * listeners inside its callback changes who hears the next event, not the one being delivered.
     * Every category list below works the same way.
     */
    private val selfListeners = CopyOnWriteArrayList<DyteSelfEventsListener>()
    private val roomListeners = CopyOnWriteArrayList<DyteMeetingRoomEventsListener>()
    private val participantListeners = CopyOnWriteArrayList<DyteParticipantEventsListener>()
    private val cameraListeners = CopyOnWriteArrayList<DyteCameraEventsListener>()
    private val microphoneListeners = CopyOnWriteArrayList<DyteMicrophoneEventsListener>()
    private val permissionListeners = CopyOnWriteArrayList<DytePermissionEventsListener>()
    private val pluginListeners = CopyOnWriteArrayList<DytePluginEventsListener>()
    private val liveStreamListeners = CopyOnWriteArrayList<DyteLiveStreamEventsListener>()
    private val waitlistListeners = CopyOnWriteArrayList<DyteWaitlistEventsListener>()
    private val chatListeners = CopyOnWriteArrayList<DyteChatEventsListener>()
    private val pollListeners = CopyOnWriteArrayList<DytePollEventsListener>()
    private val recordingListeners = CopyOnWriteArrayList<DyteRecordingEventsListener>()
    /**
     * Only OnMetaUpdate reaches this list, after the room listeners.
     */
    private val dataUpdateListeners = CopyOnWriteArrayList<DyteDataUpdateListener>()

    /**
     * Update listeners keyed by participant id.
     */
    private val participantUpdateListeners =
        ConcurrentHashMap<String, CopyOnWriteArrayList<DyteParticipantUpdateListener>>()

    /**
     * addIfAbsent judges duplicates by equals, so adding the same listener twice keeps one entry,
     * and that entry is called once per event from this list. Every other add method below works
     * the same way.
     */
    override fun addSelfEventListener(selfEventListener: DyteSelfEventsListener) {
        selfListeners.addIfAbsent(selfEventListener)
    }

    override fun removeSelfEventListener(selfEventListener: DyteSelfEventsListener) {
        // remove also goes by equals and returns false for a listener that was never added, so an
        // extra remove changes nothing.
        selfListeners.remove(selfEventListener)
    }

    override fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        roomListeners.addIfAbsent(roomEventsListener)
    }

    override fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        roomListeners.remove(roomEventsListener)
    }

    override fun addParticipantEventListener(participantEventsListener: DyteParticipantEventsListener) {
        participantListeners.addIfAbsent(participantEventsListener)
    }

    override fun removeParticipantEventListener(participantEventsListener: DyteParticipantEventsListener) {
        participantListeners.remove(participantEventsListener)
    }

    override fun addCameraEventListener(cameraEventsListener: DyteCameraEventsListener) {
        cameraListeners.addIfAbsent(cameraEventsListener)
    }

    override fun removeCameraEventListener(cameraEventsListener: DyteCameraEventsListener) {
        cameraListeners.remove(cameraEventsListener)
    }

    override fun addMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        microphoneListeners.addIfAbsent(microphoneEventsListener)
    }

    override fun removeMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        microphoneListeners.remove(microphoneEventsListener)
    }

    override fun addPermissionEventListener(permissionEventsListener: DytePermissionEventsListener) {
        permissionListeners.addIfAbsent(permissionEventsListener)
    }

    override fun removePermissionEventListener(permissionEventsListener: DytePermissionEventsListener) {
        permissionListeners.remove(permissionEventsListener)
    }

    override fun addPluginEventListener(pluginEventsListener: DytePluginEventsListener) {
        pluginListeners.addIfAbsent(pluginEventsListener)
    }

    override fun removePluginEventListener(pluginEventsListener: DytePluginEventsListener) {
        pluginListeners.remove(pluginEventsListener)
    }

    override fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        liveStreamListeners.addIfAbsent(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        liveStreamListeners.remove(liveStreamEventsListener)
    }

    override fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        waitlistListeners.addIfAbsent(waitlistEventsListener)
    }

    override fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        waitlistListeners.remove(waitlistEventsListener)
    }

    /**
     * computeIfAbsent creates the list for a new id atomically, so two threads adding the first
     * listeners of one participant end up in one list. The key is the id, not the object: a
     * participant object built again with the same id, as ChatController's senderOf does, reaches
     * the same listeners.
     */
    override fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        participantUpdateListeners
            .computeIfAbsent(dyteMeetingParticipant.id) { CopyOnWriteArrayList() }
            .addIfAbsent(dyteParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        // An id with no list is ignored. An emptied list stays in the map until
        // removeParticipantUpdateListeners or dispose drops it.
        participantUpdateListeners[dyteMeetingParticipant.id]?.remove(dyteParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant) {
        // Drops the whole list for that id at once; a later add for the id starts a new list.
        participantUpdateListeners.remove(dyteMeetingParticipant.id)
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        chatListeners.addIfAbsent(chatEventsListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        chatListeners.remove(chatEventsListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        pollListeners.addIfAbsent(pollEventsListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        pollListeners.remove(pollEventsListener)
    }

    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        recordingListeners.addIfAbsent(recordingEventsListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        recordingListeners.remove(recordingEventsListener)
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        dataUpdateListeners.addIfAbsent(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        dataUpdateListeners.remove(dataUpdateListener)
    }

    /**
     * Clears each collection in place instead of replacing it. A delivery already running on
     * another thread finishes over its own snapshot, and listeners added afterwards are kept and
     * called as before.
     */
    override fun dispose() {
        selfListeners.clear()
        roomListeners.clear()
        participantListeners.clear()
        cameraListeners.clear()
        microphoneListeners.clear()
        permissionListeners.clear()
        pluginListeners.clear()
        liveStreamListeners.clear()
        waitlistListeners.clear()
        chatListeners.clear()
        pollListeners.clear()
        recordingListeners.clear()
        dataUpdateListeners.clear()
        participantUpdateListeners.clear()
    }

    /**
     * Runs every matching callback on the caller's thread before returning, so a slow listener
     * holds up whichever controller raised the event. Events raised one after another on a thread
     * arrive in that order: ChatController.handleNewChatMessage raises OnNewChatMessage, then
     * OnChatUpdates, and a chat listener sees them in that order.
     */
    override fun triggerEvent(eventType: DyteEventType) {
        // The when covers each subclass of the sealed DyteEventType. Objects are matched by
        // equality and data classes with is, which smart-casts eventType so that fields such as
        // exception or participant can be read.
        when (eventType) {
            DyteEventType.OnMeetingRoomInitStarted -> roomListeners.forEachSafely { it.onMeetingInitStarted() }
            DyteEventType.OnMeetingRoomInitCompleted -> roomListeners.forEachSafely { it.onMeetingInitCompleted() }
            is DyteEventType.OnMeetingRoomInitFailed ->
                roomListeners.forEachSafely { it.onMeetingInitFailed(eventType.exception) }
            DyteEventType.OnMeetingRoomJoinStarted -> roomListeners.forEachSafely { it.onMeetingRoomJoinStarted() }
            is DyteEventType.OnMeetingRoomJoined -> roomListeners.forEachSafely { it.onMeetingRoomJoined() }
            is DyteEventType.OnMeetingRoomJoinFailed ->
                roomListeners.forEachSafely { it.onMeetingRoomJoinFailed(eventType.exception) }
            // Self listeners are called before permission listeners, and an object registered in
            // both lists is called twice for one event. The mic variant below follows the same
            // order.
            DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission -> {
                selfListeners.forEachSafely { it.onMeetingRoomJoinedWithoutCameraPermission() }
                permissionListeners.forEachSafely { it.onMeetingRoomJoinedWithoutCameraPermission() }
            }
            DyteEventType.OnMeetingRoomJoinedWithoutMicPermission -> {
                selfListeners.forEachSafely { it.onMeetingRoomJoinedWithoutMicPermission() }
                permissionListeners.forEachSafely { it.onMeetingRoomJoinedWithoutMicPermission() }
            }
            DyteEventType.OnMeetingRoomLeaveStarted -> roomListeners.forEachSafely { it.onMeetingRoomLeaveStarted() }
            DyteEventType.OnMeetingRoomLeave -> roomListeners.forEachSafely { it.onMeetingRoomLeft() }
            is DyteEventType.OnMeetingStateChanged ->
                roomListeners.forEachSafely { it.onMeetingStateChanged(eventType.state, eventType.isReconnect) }
            DyteEventType.OnHostKicked -> roomListeners.forEachSafely { it.onHostKicked() }
            DyteEventType.OnMetaUpdate -> {
                roomListeners.forEachSafely { it.onMetaUpdate() }
                dataUpdateListeners.forEachSafely { it.onMetaUpdate() }
            }

            DyteEventType.OnMeetingRecordingStarted ->
                recordingListeners.forEachSafely { it.onMeetingRecordingStarted() }
            DyteEventType.OnMeetingRecordingStopped ->
                recordingListeners.forEachSafely { it.onMeetingRecordingStopped() }
            is DyteEventType.OnMeetingRecordingStateUpdated ->
                recordingListeners.forEachSafely { it.onMeetingRecordingStateUpdated(eventType.state) }
            is DyteEventType.OnLiveStreamStateUpdated ->
                liveStreamListeners.forEachSafely { it.onLiveStreamStateUpdated(eventType.state) }

            // Self listeners run first, then the update listeners registered under the self
            // participant's id, each given audioEnabled as read from the self at that moment. The
            // video branch does the same with videoEnabled.
            DyteEventType.OnSelfAudioUpdate -> {
                selfListeners.forEachSafely { it.onSelfAudioUpdate() }
                selfUpdateListeners { self, listener -> listener.onAudioUpdate(self.audioEnabled) }
            }
            DyteEventType.OnSelfVideoUpdate -> {
                selfListeners.forEachSafely { it.onSelfVideoUpdate() }
                selfUpdateListeners { self, listener -> listener.onVideoUpdate(self.videoEnabled) }
            }
            // A general self update gives update listeners onUpdate with no value.
            DyteEventType.OnSelfUpdate -> {
                selfListeners.forEachSafely { it.onSelfUpdate() }
                selfUpdateListeners { _, listener -> listener.onUpdate() }
            }
            is DyteEventType.OnSelfWaitListStatusUpdate ->
                selfListeners.forEachSafely { it.onSelfWaitListStatusUpdate(eventType.waitListStatus) }
            // Device changes go to one category each: audio devices to microphone listeners, video
            // devices to camera listeners.
            DyteEventType.OnAudioDevicesChanged -> microphoneListeners.forEachSafely { it.onAudioDevicesChanged() }
            DyteEventType.OnVideoDevicesChanged -> cameraListeners.forEachSafely { it.onVideoDevicesChanged() }
            // The webinar presenting events reach self listeners and no other list.
            DyteEventType.OnWebinarPresentRequest -> selfListeners.forEachSafely { it.onWebinarPresentRequest() }
            DyteEventType.OnWebinarStoppedPresenting -> selfListeners.forEachSafely { it.onWebinarStoppedPresenting() }

            is DyteEventType.OnWaitListPeerJoined ->
                waitlistListeners.forEachSafely { it.onWaitListPeerJoined(eventType.participant) }
            is DyteEventType.OnWaitListPeerAccepted ->
                waitlistListeners.forEachSafely { it.onWaitListPeerAccepted(eventType.participant) }
            is DyteEventType.OnWaitListPeerRejected ->
                waitlistListeners.forEachSafely { it.onWaitListPeerRejected(eventType.participant) }
            is DyteEventType.OnWaitListPeerClosed ->
                waitlistListeners.forEachSafely { it.onWaitListPeerClosed(eventType.participant) }

            is DyteEventType.OnPeerJoin -> participantListeners.forEachSafely { it.onPeerJoin(eventType.participant) }
            is DyteEventType.OnPeerLeft -> participantListeners.forEachSafely { it.onPeerLeft(eventType.participant) }
            is DyteEventType.OnPeerAudioUpdate -> {
                // Participant listeners run first. audioEnabled is read only after they have all
                // returned, and it is read again for each update listener.
                val participant = eventType.participant
                participantListeners.forEachSafely { it.onPeerAudioUpdate(participant) }
                updateListenersOf(participant).forEachSafely { it.onAudioUpdate(participant.audioEnabled) }
            }
            is DyteEventType.OnPeerVideoUpdate -> {
                val participant = eventType.participant
                participantListeners.forEachSafely { it.onPeerVideoUpdate(participant) }
                updateListenersOf(participant).forEachSafely { it.onVideoUpdate(participant.videoEnabled) }
            }
            is DyteEventType.OnPeerPinned -> {
                // Pinning reaches participant listeners with the participant, then its update
                // listeners through onPinned with no argument; unpinning does the same with
                // onUnpinned.
                participantListeners.forEachSafely { it.onPeerPinned(eventType.participant) }
                updateListenersOf(eventType.participant).forEachSafely { it.onPinned() }
            }
            is DyteEventType.OnPeerUnpinned -> {
                participantListeners.forEachSafely { it.onPeerUnpinned(eventType.participant) }
                updateListenersOf(eventType.participant).forEachSafely { it.onUnpinned() }
            }
            is DyteEventType.OnActiveSpeakerChanged ->
                participantListeners.forEachSafely { it.onActiveSpeakerChanged(eventType.participant) }
            // With no participant to name, only participant listeners are called and no update
            // listener.
            DyteEventType.OnNoActiveSpeaker -> participantListeners.forEachSafely { it.onNoActiveSpeaker() }
            is DyteEventType.OnActiveParticipantsChanged ->
                participantListeners.forEachSafely { it.onActiveParticipantsChanged(eventType.active) }
            is DyteEventType.OnPeerScreenShareStarted -> {
                participantListeners.forEachSafely { it.onPeerScreenShareStarted(eventType.participant) }
                updateListenersOf(eventType.participant).forEachSafely { it.onUpdate() }
            }
            is DyteEventType.OnPeerScreenShareEnded -> {
                participantListeners.forEachSafely { it.onPeerScreenShareEnded(eventType.participant) }
                updateListenersOf(eventType.participant).forEachSafely { it.onUpdate() }
            }

            is DyteEventType.OnPluginEnabled -> pluginListeners.forEachSafely { it.onPluginEnabled(eventType.plugin) }
            is DyteEventType.OnPluginDisabled -> pluginListeners.forEachSafely { it.onPluginDisabled(eventType.plugin) }
            is DyteEventType.OnPluginFileRequest ->
                pluginListeners.forEachSafely { it.onPluginFileRequest(eventType.plugin) }

            is DyteEventType.OnNewChatMessage -> chatListeners.forEachSafely { it.onNewChatMessage(eventType.message) }
            is DyteEventType.OnChatUpdates -> chatListeners.forEachSafely { it.onChatUpdates(eventType.messages) }
            is DyteEventType.OnNewPoll -> pollListeners.forEachSafely { it.onNewPoll(eventType.poll) }
            is DyteEventType.OnPollUpdates -> pollListeners.forEachSafely { it.onPollUpdates(eventType.polls) }
        }
    }

    /**
     * Looks up by id, so any object carrying the participant's id finds the same listeners. An id
     * without a list gives an empty list, and the caller's loop calls nothing.
     */
    private fun updateListenersOf(participant: DyteMeetingParticipant): List<DyteParticipantUpdateListener> =
        participantUpdateListeners[participant.id] ?: emptyList()

    /**
     * Calls [callback] for each update listener registered on the self participant. The self is
     * looked up only when some update listener exists, and skipped while it is not built yet.
     */
    private fun selfUpdateListeners(callback: (DyteSelfParticipant, DyteParticipantUpdateListener) -> Unit) {
        // Returns before touching the container when no participant has any update listeners. An
        // emptied list left behind by removeParticipantUpdateListener keeps the map non-empty, so
        // the self lookup still runs in that case.
        if (participantUpdateListeners.isEmpty()) return
        // Only UninitializedPropertyAccessException is swallowed, and by then the branch's self
        // listeners have already run. Any other exception from the lookup propagates out of
        // triggerEvent to its caller.
        val self = try {
            controllerContainer.selfController.self
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        updateListenersOf(self).forEachSafely { callback(self, it) }
    }

    /**
     * Inline, so each callback lambda is inlined where it is called. Only Exception is caught: an
     * Error thrown by a listener ends the loop and the whole triggerEvent call, skipping the
     * remaining listeners and lists.
     */
    private inline fun <T> List<T>.forEachSafely(callback: (T) -> Unit) {
        for (listener in this) {
            try {
                callback(listener)
            } catch (e: Exception) {
                // The exception is printed and dropped, so the code that raised the event never
                // learns that a listener failed.
                e.printStackTrace()
            }
        }
    }
}
