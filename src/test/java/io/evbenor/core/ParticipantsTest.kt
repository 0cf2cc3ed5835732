package io.evbenor.core

import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.GridInfo
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The roster, its pushes and the host controls, with several clients in one room of the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ParticipantsTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /**
     * Relies on TestClient.join returning the client so it can be used directly.
     */
    private fun join(name: String, preset: TestPreset = TestPreset.PARTICIPANT) =
        TestClient(backend, backend.token(name, preset)).join()

    /** Turns the camera on once joined and waits until the room node has its video producer. */
    private fun TestClient.startVideo() {
        controller.selfController.enableVideo()
        // Waits for the producer id, since later steps expect the other side to see this video.
        awaitThat("video producer") { controller.mediaSoupController.getVideoProduceId() != null }
    }

    /**
     * single throws unless exactly one joined peer has this name.
     */
    private fun TestClient.peer(name: String) = controller.meetingParticipant.joined.single { it.name == name }

    /** Records the update callbacks of one participant. */
    private fun updates(participant: DyteMeetingParticipant) = CopyOnWriteArrayList<String>().also { seen ->
        participant.addParticipantUpdateListener(object : DyteParticipantUpdateListener {
            override fun onAudioUpdate(isEnabled: Boolean) { seen += "audio:$isEnabled" }
            override fun onVideoUpdate(isEnabled: Boolean) { seen += "video:$isEnabled" }
            override fun onPinned() { seen += "pinned" }
            override fun onUnpinned() { seen += "unpinned" }
        })
    }

    @Test
    fun aJoiningPeerIsListedWithItsMediaAndViewsAndLeaves() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        b.startVideo()
        a.await("peerJoin:Bea")
        a.await("peerAudio:Bea:true")
        a.await("peerVideo:Bea:true")
        val bea = a.peer("Bea")
        // The acknowledged consumer ids begin with the consuming client's own id followed by a
        // colon, so this checks that Ada consumed something.
        a.awaitThat("Bea's video consumer taken by the SFU and acknowledged") {
            a.platform.sfuUtils.consumers.any { it.peerId == bea.id } &&
                backend.roomNode.acknowledgedConsumers.any { it.startsWith("${a.controller.self.id}:") }
        }
        // Each client lists only the other peer and never itself.
        assertEquals(listOf(b.controller.self.id), a.controller.meetingParticipant.joined.map { it.id })
        assertEquals(listOf("Ada"), b.controller.meetingParticipant.joined.map { it.name })
        // Bea joined after Ada, so Bea finds Ada in the roster it gets on join and records no
        // peerJoin for her.
        assertFalse("peerJoin:Ada" in b.events)
        // clientSpecificId is "client-" followed by the userId. Picture is null and both recorder
        // and hidden flags are false.
        assertEquals(
            mapOf(
                "id" to b.controller.self.id, "userId" to b.controller.self.userId, "name" to "Bea", "picture" to null,
                "isHost" to false, "clientSpecificId" to "client-${b.controller.self.userId}",
                "flags" to mapOf("recorder" to false, "hiddenParticipant" to false), "audioEnabled" to true, "videoEnabled" to true,
            ),
            bea.toMap(),
        )
        val view = bea.videoView
        assertSame(a.platform.videoUtils.videoViews[bea.id], view)
        assertTrue(bea.screenShareVideoView.isScreenShare)

        b.controller.leaveRoom()
        a.await("peerLeft:Bea")
        assertTrue(a.controller.meetingParticipant.joined.isEmpty())
    }

    @Test
    fun theHostMutesOnePeerWhoseOwnMediaGoesOff() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        b.startVideo()
        a.await("peerVideo:Bea:true")
        b.controller.selfController.enableAudio()
        b.await("selfAudio:true")
        a.await("peerAudio:Bea:true")
        val bea = a.peer("Bea")
        val seen = updates(bea)

        bea.disableAudio()
        b.await("selfAudio:false")
        assertTrue(b.platform.sfuUtils.audioMuted)
        a.await("peerAudio:Bea:false")
        bea.disableVideo()
        b.await("selfVideo:false")
        a.await("peerVideo:Bea:false")
        // Ada's listener for Bea must see the audio change before the video change.
        a.awaitThat("Bea's update listener told, in order") { seen == listOf("audio:false", "video:false") }
    }

    @Test
    fun theHostMutesEveryone() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        b.startVideo()
        b.controller.selfController.enableAudio()
        b.await("selfAudio:true")
        a.controller.hostController.muteAllAudio(allowUnmute = false)
        a.controller.hostController.muteAllVideo()
        b.await("selfAudio:false")
        b.await("selfVideo:false")
        // Exactly one mute_all_audio frame. Its payload key is spelled allowUnMute, while the
        // Kotlin parameter is allowUnmute.
        val sent = backend.roomNode.received.single { it.type == "mute_all_audio" }
        assertEquals(buildJsonObject { put("allowUnMute", false) }, sent.payload)
    }

    @Test
    fun theHostPinsAndUnpinsAPeerThatLateJoinersSeePinned() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        a.await("peerJoin:Bea")
        val bea = a.peer("Bea")
        val seen = updates(bea)

        bea.pin()
        a.await("pinned:Bea")
        b.await("pinned:Bea")
        assertTrue(bea.isPinned)
        // The pinned peer also sees itself as pinned through its self object.
        assertTrue(b.controller.self.isPinned)
        // pinned returns the same participant object that is in Ada's roster, not a new one.
        assertSame(bea, a.controller.meetingParticipant.pinned)
        val c = join("Cy")
        // Cy joins after the pin and still sees Bea as pinned, so the pin state is part of what a
        // joining client receives.
        assertEquals("Bea", c.controller.meetingParticipant.pinned?.name)

        bea.unpin()
        a.await("unpinned:Bea")
        c.await("unpinned:Bea")
        assertFalse(bea.isPinned)
        // The filter matches both "pinned" and "unpinned", because both contain "pinned".
        a.awaitThat("Bea's update listener told") { seen.filter { "pinned" in it } == listOf("pinned", "unpinned") }
    }

    @Test
    fun theHostKicksOneThenAll() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        val c = join("Cy")
        a.await("peerJoin:Cy")

        a.peer("Bea").kick()
        b.await("kicked")
        // A kicked client also leaves the call on its SFU.
        assertTrue(b.platform.sfuUtils.leftCall)
        a.await("peerLeft:Bea")
        c.await("peerLeft:Bea")
        assertEquals(listOf("Cy"), a.controller.meetingParticipant.joined.map { it.name })

        // kickAll removes Cy; Ada, the host who sent it, stays and sees Cy leave.
        a.controller.hostController.kickAll()
        c.await("kicked")
        a.await("peerLeft:Cy")
    }

    @Test
    fun aPeerWithoutHostRightsIsRefusedAndSendsNothing() {
        val a = join("Ada", TestPreset.HOST)
        val b = join("Bea")
        // Waits until Ada is listed, because peer("Ada") needs exactly one match.
        b.awaitThat("Ada listed") { b.controller.meetingParticipant.joined.size == 1 }
        val ada = b.peer("Ada")
        val host = b.controller.hostController
        // All eight host actions must throw for a peer without host rights.
        listOf(
            { ada.disableAudio() }, { ada.disableVideo() }, { ada.kick() }, { ada.pin() }, { ada.unpin() },
            { host.muteAllAudio(true) }, { host.muteAllVideo() }, { host.kickAll() },
        ).forEach { call -> assertThrows(UnsupportedOperationException::class.java) { call() } }
        // Sends the per-peer mutes would have launched are done once the host controller's queue is.
        runBlocking { (host as ControllerScopeProvider).serialScope.launch {}.join() }
        val hostTypes = setOf("mute_all_audio", "mute_all_video", "mute_peer_audio", "mute_peer_video", "kick_peer", "kick_all", "pin_participant")
        // No host action frame may come from Bea's peer id.
        assertTrue(backend.roomNode.received.none { it.peerId == b.controller.self.id && it.type in hostTypes })
    }

    @Test
    fun pagesHoldMaxVideoCountPeersAndTheSpeakerMovesToTheFirstPage() {
        // maxVideoCount 1 puts one peer on each page, so the two other peers, Bea and Cy, fill two
        // pages.
        val a = join("Ada", TestPreset.HOST.copy(maxVideoCount = 1))
        join("Bea")
        join("Cy")
        a.await("peerJoin:Cy")
        val grid = a.controller.participantController
        val active = { a.controller.meetingParticipant.active.map { it.name } }
        // On page 0 the grid reports 2 together with page 0, a next page and no previous page.
        assertEquals(GridInfo(2, 0, isNextPagePossible = true, isPreviousPagePossible = false), grid.getGridInfo())
        assertEquals(listOf("Bea"), active())

        grid.setPage(1)
        assertEquals(listOf("Cy"), active())
        assertEquals(GridInfo(2, 1, isNextPagePossible = false, isPreviousPagePossible = true), grid.getGridInfo())
        // Page 2 is past the last page (index 1) and is refused.
        assertThrows(IllegalArgumentException::class.java) { grid.setPage(2) }

        grid.setPage(0)
        val cy = a.peer("Cy").id
        // On page 0, which holds only Bea, Cy becoming the active speaker moves Cy onto the first
        // page.
        backend.roomNode.pushToAll(InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER, buildJsonObject { put("peerId", cy) })
        a.await("speaker:Cy")
        assertEquals(listOf("Cy"), active())
        // The no-speaker push carries no payload.
        backend.roomNode.pushToAll(InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER, null)
        a.await("noSpeaker")
        val bea = a.peer("Bea").id
        // A selected peers push with only Bea puts Bea first on the page again.
        backend.roomNode.pushToAll(InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS, buildJsonObject { putJsonArray("peerIds") { add(bea) } })
        a.awaitThat("Bea selected first") { active() == listOf("Bea") }
    }

    @Test
    fun aRecorderIsReportedToRecordingAndNotListed() {
        val a = join("Ada", TestPreset.HOST)
        val r = join("Rec", TestPreset.PARTICIPANT.copy(recorder = true))
        // A recorder peer's join sets the recording state to RECORDING on the host.
        a.await("recording:RECORDING")
        assertEquals(DyteRecordingState.RECORDING, a.controller.recordingController.state)
        // The recorder is not listed as a joined participant.
        assertTrue(a.controller.meetingParticipant.joined.isEmpty())
        r.controller.leaveRoom()
        a.await("recording:IDLE")
        // Its leave sets recording back to IDLE and produces no peerLeft event, since it was never
        // listed.
        assertFalse("peerLeft:Rec" in a.events)
    }
}
