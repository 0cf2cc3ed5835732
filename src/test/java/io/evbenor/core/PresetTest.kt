/*
 * Checks that the preset controller reports the same permissions whether they come from the v2
 * preset carried in the participant info or from the v1 user preset. One TestPreset is issued to a
 * v2 client and to a v1 client, and both must yield the expected SelfPermissions, video count and
 * derived checks. The v1 builders are also called directly on JSON decoded with
 * BaseApiService.json: a preset without a permissions object makes every builder throw, while a
 * single missing flag reads as false. A last test checks that a host action without its flag
 * throws and sends nothing.
 */
package io.evbenor.core

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.ChatPermissions
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.network.info.MediaPermissions
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.network.info.VideoPermissions
import io.evbenor.core.network.info.WaitingRoomPermissions
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** What a participant may do, from the v2 preset in the participant info or the v1 user preset. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PresetTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /** Neighbouring flags differ where the preset lets them, so a swapped or misread flag shows. */
    private val preset = TestPreset(
        host = false, acceptWaitingRequests = true, canRecord = true, produceAudio = true, produceVideo = false,
        chatText = true, chatFiles = false, pluginsStart = true, pluginsClose = false,
        pollsCreate = false, pollsView = true, pollsVote = false, maxVideoCount = 4,
    )

    /**
     * The mapping from the preset above: canRecord gives canTriggerRecording, host false leaves
     * kick, mute and pin off, pluginsStart and pluginsClose give canLaunch and canClose,
     * produceVideo false gives canPublish false, and the chat and poll flags carry over one to
     * one.
     */
    private val expected = SelfPermissions(
        host = HostPermissions(
            canKickParticipant = false, canMuteAudio = false, canMuteVideo = false, canPinParticipant = false,
            canTriggerRecording = true,
        ),
        plugins = PluginPermissions(canLaunch = true, canClose = false),
        waitingRoom = WaitingRoomPermissions(canAcceptRequests = true),
        media = MediaPermissions(VideoPermissions(canPublish = false), canPublishAudio = true),
        chat = ChatPermissions(canSendText = true, canSendFiles = false),
        polls = PollPermissions(canCreate = false, canView = true, canVote = false),
    )

    @Test
    fun v2AndV1PresetsGiveTheirFlags() {
        // Bo's token carries the v2 preset and Ada's the v1 preset; each client is initialised
        // through its own path and both are checked only after initCompleted.
        val v2 = TestClient(backend, backend.token("Bo", preset, v2 = true))
        val v1 = TestClient(backend, backend.token("Ada", preset))
        v2.initV2()
        v1.init()
        for (client in listOf(v2, v1)) {
            client.await("initCompleted")
            val presetController = client.controller.presetController
            assertEquals(expected, presetController.permissions)
            assertEquals(4, presetController.maxVideoCount)
            assertTrue(presetController.canRecord())
            assertFalse(presetController.canPublishVideo())
            // The host flag is false in the preset, and canDoParticipantHostControls must read
            // false on both paths.
            assertFalse(presetController.canDoParticipantHostControls)
        }
        // isV2AuthToken shows which path each client took.
        assertTrue(v2.controller.metaController.isV2AuthToken)
        assertFalse(v1.controller.metaController.isV2AuthToken)
    }

    @Test
    fun aV1PresetWithoutPermissionsFailsInEveryBuilder() {
        // A preset that has maxVideoCount but no permissions object.
        val noPermissions = BaseApiService.json.decodeFromString<UserPresetDataWrapper>("""{"data":{"preset":{"maxVideoCount":4}}}""")
        val builders = listOf<(UserPresetDataWrapper) -> Any>(
            { SelfPermissions.getSelfPermissionsFromV1(it) },
            { HostPermissions.getHostPermissionsFromV1(it) },
            { MediaPermissions.getMediaPermissionsFromV1(it) },
            { ChatPermissions.getChatPermissionsFromV1(it) },
            { VideoPermissions.getVideoPermissionsFromV1(it) },
        )
        for (build in builders) {
            assertThrows(IllegalArgumentException::class.java) { build(noPermissions) }
            // Every builder throws IllegalArgumentException both for the preset without
            // permissions and for an empty wrapper.
            assertThrows(IllegalArgumentException::class.java) { build(UserPresetDataWrapper()) }
        }
    }

    @Test
    fun aMissingV1FlagReadsFalse() {
        // Only kickParticipant, produce.audio and polls.canView are set, and chat is an empty
        // object; the expected result has those three true and every other flag, including both
        // chat flags, false.
        val partial = BaseApiService.json.decodeFromString<UserPresetDataWrapper>(
            """{"data":{"preset":{"permissions":{"kickParticipant":true,"produce":{"audio":true},"chat":{},"polls":{"canView":true}}}}}"""
        )
        assertEquals(
            SelfPermissions(
                host = HostPermissions(true, false, false, false, false),
                plugins = PluginPermissions(canLaunch = false, canClose = false),
                waitingRoom = WaitingRoomPermissions(canAcceptRequests = false),
                media = MediaPermissions(VideoPermissions(canPublish = false), canPublishAudio = true),
                chat = ChatPermissions(canSendText = false, canSendFiles = false),
                polls = PollPermissions(canCreate = false, canView = true, canVote = false),
            ),
            SelfPermissions.getSelfPermissionsFromV1(partial),
        )
    }

    @Test
    fun kickAllWithoutTheKickFlagThrowsAndSendsNothing() {
        val guest = TestClient(backend, backend.token("Guest", TestPreset.PARTICIPANT)).join()

        // The PARTICIPANT guest's kickAll throws UnsupportedOperationException, no kick_all
        // message reaches the room node, and the guest is still the room's only joined peer.
        assertThrows(UnsupportedOperationException::class.java) { guest.controller.hostController.kickAll() }
        assertTrue(backend.roomNode.received.none { it.type == "kick_all" })
        assertEquals(listOf(guest.controller.self.id), backend.roomNode.joinedPeerIds())
    }
}
