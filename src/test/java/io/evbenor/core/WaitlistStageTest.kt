package io.evbenor.core

import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import java.time.Instant
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The waiting room, the webinar stage and the meeting's meta, between clients of the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class WaitlistStageTest {
    private val backend = BackendStandIn().start()
    /**
     * Copies of the shared presets: a participant sent to the waiting room, and a host and a
     * participant with the WEBINAR view type for the stage and meta tests.
     */
    private val waitlisted = TestPreset.PARTICIPANT.copy(waitlisted = true)
    private val webinarHost = TestPreset.HOST.copy(viewType = "WEBINAR")
    private val webinarParticipant = TestPreset.PARTICIPANT.copy(viewType = "WEBINAR")

    @After
    fun stop() = backend.close()

    /**
     * Each call registers a new participant and token, so no two clients share an identity.
     */
    private fun client(name: String, preset: TestPreset) = TestClient(backend, backend.token(name, preset))

    /** Inits, joins and waits until the room node puts the client in the waiting room. */
    private fun waiting(name: String) = client(name, waitlisted).apply {
        init()
        await("initCompleted")
        controller.joinRoom()
        // Waits for the waiting status instead of "joined", which a waiting client gets only once
        // accepted.
        await("selfWaitlist:WAITING")
    }

    private fun sent(type: String) = backend.roomNode.received.filter { it.type == type }

    @Test
    fun aWaitlistedClientAcceptedByTheHostJoins() {
        val host = client("Hal", TestPreset.HOST).join()
        val guest = waiting("Gil")
        // The host hears of the guest asynchronously, so it waits before reading its waiting list.
        host.await("waitlistJoined:Gil")
        val waiting = host.controller.meetingParticipant.waitlisted.single()
        assertEquals(guest.controller.self.id, waiting.id)

        waiting.acceptWaitListedRequest()
        guest.await("joined")
        val order = listOf("waitlistAccepted:Gil", "selfWaitlist:ACCEPTED", "joined")
        // Filtering keeps only these three strings, so the assertion checks their relative order.
        assertEquals(order, guest.events.filter { it in order })
        assertEquals(WaitListStatus.ACCEPTED, guest.controller.self.waitListStatus)
        host.await("peerJoin:Gil")
        host.awaitThat("the peer gone from the host's waiting list") { host.controller.meetingParticipant.waitlisted.isEmpty() }
        assertEquals(setOf(host.controller.self.id, guest.controller.self.id), backend.roomNode.joinedPeerIds().toSet())
    }

    @Test
    fun aWaitlistedClientRejectedByTheHostStaysOut() {
        val host = client("Hal", TestPreset.HOST).join()
        val guest = waiting("Gil")
        host.await("waitlistJoined:Gil")

        host.controller.meetingParticipant.waitlisted.single().rejectWaitListedRequest()
        guest.await("selfWaitlist:REJECTED")
        assertEquals(WaitListStatus.REJECTED, guest.controller.self.waitListStatus)
        assertTrue("waitlistRejected:Gil" in host.events)
        assertTrue(host.controller.meetingParticipant.waitlisted.isEmpty())
        // The rejected peer must be gone from both the host's list and the room node's waiting
        // list.
        assertTrue(backend.roomNode.waitlistedPeerIds().isEmpty())
        assertEquals(listOf(host.controller.self.id), backend.roomNode.joinedPeerIds())
        assertFalse("joined" in guest.events)
    }

    @Test
    fun theHostSeesThoseWaitingBeforeItJoinedAndAcceptsAllThatStayed() {
        val guests = listOf(waiting("Ann"), waiting("Ben"), waiting("Cal"))
        val host = client("Hal", TestPreset.HOST).join()
        // No wait is needed: guests already waiting are expected in the host's list as soon as
        // join returns, in the order they came.
        assertEquals(listOf("Ann", "Ben", "Cal"), host.controller.meetingParticipant.waitlisted.map { it.name })

        guests[2].controller.leaveRoom()
        // A peer that leaves from the waiting room reaches the host as waitlistClosed, not as a
        // rejection.
        host.await("waitlistClosed:Cal")
        assertEquals(listOf("Ann", "Ben"), host.controller.meetingParticipant.waitlisted.map { it.name })

        host.controller.waitlistController.acceptAllWaitingRequests()
        guests[0].await("joined")
        guests[1].await("joined")
        // One accept per guest still waiting, in waiting order; Cal, who left, gets none.
        assertEquals(
            listOf(guests[0], guests[1]).map { it.controller.self.id },
            sent("accept_waitlist_request").map { it.payload!!.jsonObject.getValue("id").jsonPrimitive.content },
        )
        host.awaitThat("both joined on the host") { "peerJoin:Ann" in host.events && "peerJoin:Ben" in host.events }
        host.awaitThat("the host's waiting list empty") { host.controller.meetingParticipant.waitlisted.isEmpty() }
    }

    @Test
    fun withoutTheRightToAcceptTheCallsThrowAndNothingIsSent() {
        val guest = waiting("Gil")
        val host = client("Hal", TestPreset.HOST.copy(acceptWaitingRequests = false)).join()
        // The guest waited first, yet a host without the right to accept is shown no waiting
        // peers.
        assertTrue(host.controller.meetingParticipant.waitlisted.isEmpty())
        val waitlist = host.controller.waitlistController
        val someone = host.controller.self
        // Each call is made on the host's own participant and must throw; the check below shows
        // the room node got no accept or reject at all.
        assertThrows(UnsupportedOperationException::class.java) { someone.acceptWaitListedRequest() }
        assertThrows(UnsupportedOperationException::class.java) { someone.rejectWaitListedRequest() }
        assertThrows(UnsupportedOperationException::class.java) { waitlist.acceptAllWaitingRequests() }
        assertTrue(sent("accept_waitlist_request").isEmpty() && sent("reject_waitlist_request").isEmpty())
        assertEquals(listOf(guest.controller.self.id), backend.roomNode.waitlistedPeerIds())
        assertEquals(WaitListStatus.WAITING, guest.controller.self.waitListStatus)
    }

    @Test
    fun aStageRequestAcceptedByTheHostPutsTheParticipantOnStageWithCameraAndMicOff() {
        val host = client("Hal", webinarHost).join()
        val speaker = client("Sue", webinarParticipant)
        speaker.init()
        speaker.await("initCompleted")
        // Video is on before joining, and the wait below confirms a video producer exists, so the
        // later mute_video turns off a camera that was producing.
        speaker.controller.selfController.enableVideo()
        speaker.controller.joinRoom()
        speaker.await("joined")
        speaker.awaitThat("video produced") { speaker.controller.mediaSoupController.getVideoProduceId() != null }
        val speakerId = speaker.controller.self.id

        speaker.controller.webinar.requestToPresent()
        // The host accepts every request it keeps; it keeps this one once the room node has told it.
        host.awaitThat("the kept request accepted") {
            // Repeated on each poll; the condition passes once the room node has logged an accept
            // whose payload text contains the speaker's id.
            host.controller.webinar.acceptAllRequest()
            sent("accept_presenting_request").any { speakerId in it.payload.toString() }
        }
        speaker.await("presentRequest")

        speaker.controller.webinar.acceptRequestToPresent()
        assertTrue(speaker.controller.webinar.isPresenting)
        speaker.await("selfAudio:false")
        speaker.await("selfVideo:false")
        val byPeer = { type: String -> sent(type).filter { it.peerId == speakerId } }
        // Going on stage sends exactly one start_presenting and turns camera and microphone off
        // with one mute message each.
        assertEquals(1, byPeer("start_presenting").size)
        assertEquals(1, byPeer("mute_self_audio").size)
        assertEquals(1, byPeer("mute_video").size)

        speaker.controller.webinar.leaveStage()
        speaker.await("stoppedPresenting")
        assertFalse(speaker.controller.webinar.isPresenting)
    }

    @Test
    fun anInvitationRejectedLeavesTheStage() {
        val host = client("Hal", webinarHost).join()
        val speaker = client("Sue", webinarParticipant).join()
        speaker.controller.webinar.requestToPresent()
        host.controller.webinar.acceptRequest(speaker.controller.self.id)
        speaker.await("presentRequest")

        speaker.controller.webinar.rejectRequestToPresent()
        speaker.await("stoppedPresenting")
        assertFalse(speaker.controller.webinar.isPresenting)
        // Every message type this speaker sent: rejecting the invitation sends stop_presenting,
        // and start_presenting is never sent.
        val types = backend.roomNode.received.filter { it.peerId == speaker.controller.self.id }.map { it.type }
        assertTrue("stop_presenting" in types)
        assertFalse("start_presenting" in types)
    }

    @Test
    fun metaAfterJoin() {
        // Taken before the client exists, so the reported start time must fall between this
        // instant and the check.
        val before = Instant.now()
        val client = client("Mia", webinarParticipant).join()
        val meta = client.controller.meta
        assertEquals(backend.roomName, meta.roomName)
        assertEquals(backend.meetingTitle, meta.meetingTitle)
        // Instant.parse throws unless the timestamp is in ISO-8601 instant form.
        val started = Instant.parse(meta.meetingStartedTimestamp)
        assertTrue(!started.isBefore(before) && !started.isAfter(Instant.now()))
        assertEquals("WEBINAR", meta.roomType)
        assertTrue(meta.isWebinar)
        assertFalse(meta.isGroupCall)
        assertEquals(client.controller.self.id, meta.peerId)
        assertEquals(listOf(meta.peerId), backend.roomNode.joinedPeerIds())
    }
}
