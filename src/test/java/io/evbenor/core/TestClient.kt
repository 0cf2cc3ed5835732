/*
 * Wraps one Controller, built over a PlatformStandIn, as a test participant: the init block
 * registers a listener for every event family on the controller's event controller, and each
 * callback appends a short string such as "peerJoin:Ann" to events. A test builds a client with a
 * token issued by the backend, calls init, initV2 or join, then waits on those strings with await
 * or on any other state with awaitThat. Both await helpers end in awaitCondition, the polling loop
 * at the end, which the test classes also call directly. Closing the backend disconnects the
 * client's two sockets through the hook added in init.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.LiveStreamState
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.platform.PlatformStandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail

/**
 * One meeting client of the tests: a Controller over the platform stand-in, pointed at the backend
 * stand-in, writing each event its listeners hear into [events] as a short string.
 */
class TestClient(private val backend: BackendStandIn, val token: String) {
    val platform = PlatformStandIn()
    val controller = Controller(platform)
    /**
     * Listeners append from the library's threads while the test thread polls, hence a
     * copy-on-write list; entries keep the order in which the callbacks ran.
     */
    val events = CopyOnWriteArrayList<String>()

    init {
        // Both sockets close with the backend, so no client keeps reconnecting after its test.
        backend.onClose += {
            runCatching { controller.socketController.disconnect() }
            runBlocking { runCatching { controller.socketService.disconnect() } }
        }
        // Listeners are added in the constructor, before init, so even initStarted is recorded.
        with(controller.eventController) {
            addRoomEventListener(object : DyteMeetingRoomEventsListener {
                override fun onMeetingInitStarted() { events += "initStarted" }
                override fun onMeetingInitCompleted() { events += "initCompleted" }
                override fun onMeetingInitFailed(exception: Exception) { events += "initFailed" }
                override fun onMeetingRoomJoinStarted() { events += "joinStarted" }
                override fun onMeetingRoomJoined() { events += "joined" }
                override fun onMeetingRoomJoinFailed(exception: Exception) { events += "joinFailed" }
                override fun onMeetingRoomLeaveStarted() { events += "leaveStarted" }
                override fun onMeetingRoomLeft() { events += "left" }
                // Keeping isReconnect in the string lets a test tell a reconnect from a first
                // connect.
                override fun onMeetingStateChanged(state: String, isReconnect: Boolean) { events += "state:$state:$isReconnect" }
                override fun onHostKicked() { events += "kicked" }
                override fun onMetaUpdate() { events += "meta" }
            })
            addSelfEventListener(object : DyteSelfEventsListener {
                // The audio and video strings hold the flag read when the callback runs, e.g.
                // "selfAudio:false" after a mute, so a test can await the resulting state and not
                // just the callback.
                override fun onSelfAudioUpdate() { events += "selfAudio:${controller.self.audioEnabled}" }
                override fun onSelfVideoUpdate() { events += "selfVideo:${controller.self.videoEnabled}" }
                override fun onSelfWaitListStatusUpdate(waitListStatus: WaitListStatus) { events += "selfWaitlist:$waitListStatus" }
                override fun onMeetingRoomJoinedWithoutCameraPermission() { events += "withoutCamera" }
                override fun onMeetingRoomJoinedWithoutMicPermission() { events += "withoutMic" }
                override fun onWebinarPresentRequest() { events += "presentRequest" }
                override fun onWebinarStoppedPresenting() { events += "stoppedPresenting" }
            })
            addParticipantEventListener(object : DyteParticipantEventsListener {
                // Participants are identified by display name, so clients in one test need
                // distinct names for these strings to be unambiguous.
                override fun onPeerJoin(participant: DyteMeetingParticipant) { events += "peerJoin:${participant.name}" }
                override fun onPeerLeft(participant: DyteMeetingParticipant) { events += "peerLeft:${participant.name}" }
                override fun onPeerAudioUpdate(participant: DyteMeetingParticipant) {
                    events += "peerAudio:${participant.name}:${participant.audioEnabled}"
                }
                override fun onPeerVideoUpdate(participant: DyteMeetingParticipant) {
                    events += "peerVideo:${participant.name}:${participant.videoEnabled}"
                }
                override fun onPeerPinned(participant: DyteMeetingParticipant) { events += "pinned:${participant.name}" }
                override fun onPeerUnpinned(participant: DyteMeetingParticipant) { events += "unpinned:${participant.name}" }
                override fun onActiveSpeakerChanged(participant: DyteMeetingParticipant) { events += "speaker:${participant.name}" }
                override fun onNoActiveSpeaker() { events += "noSpeaker" }
            })
            addCameraEventListener(object : DyteCameraEventsListener {
                override fun onVideoDevicesChanged() { events += "videoDevices" }
            })
            addMicrophoneEventListener(object : DyteMicrophoneEventsListener {
                override fun onAudioDevicesChanged() { events += "audioDevices" }
            })
            addPluginEventListener(object : DytePluginEventsListener {
                override fun onPluginEnabled(plugin: DytePlugin) { events += "pluginEnabled:${plugin.id}" }
                override fun onPluginDisabled(plugin: DytePlugin) { events += "pluginDisabled:${plugin.id}" }
                override fun onPluginFileRequest(plugin: DytePlugin) { events += "pluginFile:${plugin.id}" }
            })
            addLiveStreamEventListener(object : DyteLiveStreamEventsListener {
                override fun onLiveStreamStateUpdated(state: LiveStreamState) { events += "liveStream:$state" }
            })
            addWaitlistEventListener(object : DyteWaitlistEventsListener {
                override fun onWaitListPeerJoined(participant: DyteMeetingParticipant) { events += "waitlistJoined:${participant.name}" }
                override fun onWaitListPeerAccepted(participant: DyteMeetingParticipant) { events += "waitlistAccepted:${participant.name}" }
                override fun onWaitListPeerRejected(participant: DyteMeetingParticipant) { events += "waitlistRejected:${participant.name}" }
                override fun onWaitListPeerClosed(participant: DyteMeetingParticipant) { events += "waitlistClosed:${participant.name}" }
            })
            addChatEventsListener(object : DyteChatEventsListener {
                override fun onNewChatMessage(message: DyteChatMessage) {
                    // A text message records its text and any other kind its type, e.g. "chat:hi"
                    // for a text message of "hi".
                    events += "chat:${(message as? DyteTextMessage)?.message ?: message.type}"
                }
            })
            addPollEventsListener(object : DytePollEventsListener {
                override fun onNewPoll(poll: DytePollMessage) { events += "poll:${poll.question}" }
                // Only the fact of an update is kept; the list itself is dropped.
                override fun onPollUpdates(polls: List<DytePollMessage>) { events += "pollUpdates" }
            })
            addRecordingEventsListener(object : DyteRecordingEventsListener {
                override fun onMeetingRecordingStateUpdated(state: DyteRecordingState) { events += "recording:$state" }
            })
        }
    }

    /**
     * Passes the room name, the token and the backend's REST base URL.
     */
    fun init() = controller.init(DyteMeetingInfo(roomName = backend.roomName, authToken = token, baseUrl = backend.baseUrl))

    /**
     * Unlike init, passes no room name, only the token and the REST base URL.
     */
    fun initV2() = controller.init(DyteMeetingInfoV2(authToken = token, baseUrl = backend.baseUrl))

    /** Inits, waits for the room node, joins and waits for the joined event. */
    fun join(): TestClient {
        init()
        // joinRoom is called only after initCompleted has been heard, and the client itself is
        // returned so a test can build and join in one expression.
        await("initCompleted")
        controller.joinRoom()
        await("joined")
        return this
    }

    /**
     * Membership anywhere in the list counts, so an event heard earlier in the test passes at
     * once, and an event heard twice looks the same as one heard once.
     */
    fun await(event: String, timeoutMillis: Long = 20_000) = awaitThat("event $event", timeoutMillis) { event in events }

    /**
     * A timeout from awaitCondition becomes a failure that also lists every event heard, which
     * shows how far the client got.
     */
    fun awaitThat(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) = try {
        awaitCondition(what, timeoutMillis, condition)
    } catch (e: AssertionError) {
        fail("${e.message}; events: $events")
    }
}

/** Waits until [condition] holds, failing the test after [timeoutMillis]. */
fun awaitCondition(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    // Deadline on the wall clock; with the 20 000 ms default and 20 ms sleeps, the condition is
    // tried at most about a thousand times before failing.
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        // An exception from the condition counts as false, so a condition may call single() on a
        // list that is still empty.
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(20)
    }
    // fail throws an AssertionError, which TestClient.awaitThat catches to add the event list.
    fail("timed out waiting for $what")
}
