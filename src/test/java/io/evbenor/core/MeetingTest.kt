package io.evbenor.core

import io.evbenor.core.controllers.ConnectionController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Start, join and leave a meeting through Controller against the backend and platform stand-ins. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MeetingTest {
    /**
     * A fresh backend per test, since JUnit creates a new instance for every test method.
     */
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    @Test
    fun initJoinAndLeaveWithAV1Token() {
        val client = TestClient(backend, backend.token("Ada"))
        client.init()
        client.await("initCompleted")
        // Video is turned on after init and before joinRoom, so the join produces media right
        // away.
        client.controller.selfController.enableVideo()
        client.controller.joinRoom()
        client.await("joined")
        // Events are filtered to the lifecycle names and de-duplicated, so the check is about
        // order only and not about repeats or other events.
        assertEquals(
            listOf("initStarted", "state:connect:false", "initCompleted", "joinStarted", "joined", "meta"),
            client.events.filter { it in setOf("initStarted", "state:connect:false", "initCompleted", "joinStarted", "joined", "meta") }
                .distinct(),
        )
        val sfu = client.platform.sfuUtils
        // Two transports are expected, and every one created must also be connected.
        client.awaitThat("transports connected") { sfu.connectedTransports.size == 2 }
        assertEquals(sfu.createdTransports.toSet(), sfu.connectedTransports.toSet())
        // A function rather than a value, so each poll of awaitThat reads the room node's current
        // frames.
        val sent = { backend.roomNode.received.filter { it.peerId == client.controller.self.id }.map { it.type } }
        client.awaitThat("transports connected and media produced on the room node") {
            sent().count { it == "connect_web_rtc_transport" } == 2 && sent().count { it == "produce" } == 2
        }
        client.awaitThat("video producer id kept") { client.controller.mediaSoupController.getVideoProduceId() != null }
        val connection = client.controller.connectionController as ConnectionController
        // The receive and send transports must both report "connected".
        assertEquals("connected" to "connected", connection.receiveTransportState to connection.sendTransportState)
        // The room node lists exactly this client's peer id as joined.
        assertEquals(listOf(client.controller.self.id), backend.roomNode.joinedPeerIds())
        assertEquals("Ada", client.controller.self.name)

        client.controller.leaveRoom()
        client.await("left")
        assertTrue(sfu.leftCall)
        // leaveStarted must be recorded before left.
        assertTrue(client.events.indexOf("leaveStarted") < client.events.indexOf("left"))
        client.awaitThat("peer gone from the room node") { backend.roomNode.joinedPeerIds().isEmpty() }
    }

    @Test
    fun initWithAV2TokenAndJoinWithoutPermissions() {
        val client = TestClient(backend, backend.token("Bo", v2 = true))
        // Camera and microphone are denied before init, so the join must go ahead without local
        // media.
        client.platform.deny(PermissionType.CAMERA)
        client.platform.deny(PermissionType.MICROPHONE)
        client.initV2()
        client.await("initCompleted")
        // A v2 token must be recognized as such by the meta controller, and init must not fail.
        assertTrue(client.controller.metaController.isV2AuthToken)
        assertFalse("initFailed" in client.events)
        client.controller.joinRoom()
        client.await("withoutMic")
        // After joined and meta, the client reports the missing camera and then the missing
        // microphone, in that order.
        assertEquals(listOf("joined", "meta", "withoutCamera", "withoutMic"), client.events.filter { it in setOf("joined", "meta", "withoutCamera", "withoutMic") })
    }

    @Test
    fun aTokenThatCannotBeDecodedFailsInit() {
        // A string that is not a token ends init with initFailed instead of throwing.
        val client = TestClient(backend, "not-a-token")
        client.init()
        client.await("initFailed")
    }

    @Test
    fun aWaitlistedJoinStopsBeforeTheTransports() {
        // The waitlisted flag makes the backend hold this peer in the waiting list.
        val client = TestClient(backend, backend.token("Cy", TestPreset.PARTICIPANT.copy(waitlisted = true)))
        client.init()
        client.await("initCompleted")
        client.controller.joinRoom()
        client.await("selfWaitlist:WAITING")
        assertEquals(WaitListStatus.WAITING, client.controller.self.waitListStatus)
        // While waiting, no SFU transport is created and joined is never reported.
        assertTrue(client.platform.sfuUtils.createdTransports.isEmpty())
        assertFalse("joined" in client.events)
    }
}
