/*
 * Checks the local participant's own audio, video and devices before and after joining. Once
 * joined, turning media off or on goes through the platform's sfuUtils and peerConnectionUtils and
 * sends messages such as mute_self_audio, un_mute_self_audio, mute_video and produce to the room
 * node, and sent keeps only those from this client's peer id. Before joining, the flags change
 * locally and nothing is sent. Platform permissions and preset flags decide whether an enable
 * takes effect, host mute-all messages turn a guest's media off, and a RECORDER view type skips
 * both the setup screen and the room node join.
 */
package io.evbenor.core

import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The local participant's own audio, video and devices, before and after joining. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SelfMediaTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /**
     * Filters the room node's received messages by this client's current peer id.
     */
    private fun TestClient.sent() = backend.roomNode.received.filter { it.peerId == controller.self.id }

    /** Inits, turns the camera on, joins and waits until the video producer id is known. */
    private fun joinWithVideo(name: String, preset: TestPreset = TestPreset.HOST) =
        TestClient(backend, backend.token(name, preset)).apply {
            // The camera is turned on between init and join, so video is produced as part of
            // joining; the producer id is known only after joined, hence the extra wait.
            init()
            await("initCompleted")
            controller.selfController.enableVideo()
            controller.joinRoom()
            await("joined")
            awaitThat("video producer id") { controller.mediaSoupController.getVideoProduceId() != null }
        }

    @Test
    fun audioOffAndOnAfterJoining() {
        val client = TestClient(backend, backend.token("Ada", TestPreset.PARTICIPANT)).join()
        val sfu = client.platform.sfuUtils
        val self = client.controller.self

        self.disableAudio()
        // Both the platform mute and the room message are checked only after the selfAudio event
        // has arrived.
        client.await("selfAudio:false")
        assertTrue(sfu.audioMuted)
        assertTrue(client.sent().any { it.type == "mute_self_audio" })

        client.controller.selfController.enableAudio()
        client.await("selfAudio:true")
        assertFalse(sfu.audioMuted)
        assertTrue(client.sent().any { it.type == "un_mute_self_audio" })
        assertTrue(self.audioEnabled)
    }

    @Test
    fun videoOffAndOnAfterJoiningWithTheProducerId() {
        val client = joinWithVideo("Ada", TestPreset.PARTICIPANT)
        val mediaSoup = client.controller.mediaSoupController
        val firstProducer = mediaSoup.getVideoProduceId()
        // Clearing events makes the awaits below match only events that come after this point.
        client.events.clear()

        client.controller.self.disableVideo()
        client.await("selfVideo:false")
        // Exactly one mute_video is sent, and it names the producer created during the join.
        val mute = client.sent().single { it.type == "mute_video" }
        assertEquals(firstProducer, mute.payload!!.jsonObject["producerId"]!!.jsonPrimitive.content)
        assertTrue(client.platform.sfuUtils.videoMuted)
        assertTrue(client.platform.peerConnectionUtils.videoStopped)

        client.controller.selfController.enableVideo()
        client.await("selfVideo:true")
        // Turning video on again produces a new producer, so the id changes, and two video produce
        // messages are sent in all: one at join and one now.
        client.awaitThat("video produced again") { mediaSoup.getVideoProduceId() != firstProducer }
        assertEquals(2, client.sent().count { it.type == "produce" && it.payload!!.jsonObject["kind"]!!.jsonPrimitive.content == "video" })
        assertFalse(client.platform.sfuUtils.videoMuted)
        assertFalse(client.platform.peerConnectionUtils.videoStopped)
        assertTrue(client.controller.self.videoEnabled)
    }

    @Test
    fun videoTurnedOnAfterJoiningIsProducedFromATrackWithoutAppData() {
        val client = TestClient(backend, backend.token("Ada", TestPreset.PARTICIPANT)).join()
        val mediaSoup = client.controller.mediaSoupController
        // This client joined without video; the wait lasts until the produce data reports a video
        // track, and onProduce is then called for that track with null as its last argument before
        // the camera is turned on.
        client.awaitThat("video track reported") { mediaSoup.getProduceData().kind == "video" }
        val track = mediaSoup.getProduceData()
        mediaSoup.onProduce(track.transportId, "video", track.rtpParameters!!, null)

        client.controller.selfController.enableVideo()
        client.await("selfVideo:true")
        client.awaitThat("video produced") { mediaSoup.getVideoProduceId() != null }
    }

    @Test
    fun beforeJoiningFlagsChangeAtOnceAndAMeetingWithoutVideoRefusesTheCamera() {
        val client = TestClient(backend, backend.token("Ada"))
        // Audio on and video off for this meeting; with video off, enableVideo leaves videoEnabled
        // false and emits no selfVideo event, while enableAudio takes effect at once before
        // joining.
        client.controller.init(
            DyteMeetingInfo(backend.roomName, client.token, enableAudio = true, enableVideo = false, baseUrl = backend.baseUrl)
        )
        client.await("initCompleted")
        val self = client.controller.self

        client.controller.selfController.enableAudio()
        assertTrue(self.audioEnabled)
        client.controller.selfController.enableVideo()
        assertFalse(self.videoEnabled)
        assertFalse(client.events.any { it.startsWith("selfVideo") })

        // Before joining, turning audio off still emits selfAudio:false, but sends no message and
        // leaves the platform audio unmuted.
        self.disableAudio()
        client.await("selfAudio:false")
        assertTrue(client.sent().isEmpty())
        assertFalse(client.platform.sfuUtils.audioMuted)
    }

    @Test
    fun enablesAreRefusedWithoutPermissionOrPreset() {
        val noCamera = TestClient(backend, backend.token("Ada"))
        // One client has the camera permission denied on its platform, the other a HOST preset
        // without audio or video; both must refuse video after init.
        noCamera.platform.deny(PermissionType.CAMERA)
        val noVideoPreset = TestClient(backend, backend.token("Bo", TestPreset.HOST.copy(produceAudio = false, produceVideo = false)))
        listOf(noCamera, noVideoPreset).forEach {
            it.init()
            it.await("initCompleted")
            it.controller.selfController.enableVideo()
            assertFalse(it.controller.self.videoEnabled)
        }
        // The preset without audio refuses the microphone, while the denied camera alone leaves
        // audio allowed.
        noVideoPreset.controller.selfController.enableAudio()
        assertFalse(noVideoPreset.controller.self.audioEnabled)
        noCamera.controller.selfController.enableAudio()
        assertTrue(noCamera.controller.self.audioEnabled)
    }

    @Test
    fun muteAllPushesTurnOwnMediaOff() {
        val host = TestClient(backend, backend.token("Host")).join()
        val guest = joinWithVideo("Guest", TestPreset.PARTICIPANT)
        guest.events.clear()

        // Both host calls reach the guest, whose audio and video are turned off locally and
        // announced in that order: mute_self_audio, then mute_video.
        host.controller.hostController.muteAllAudio(true)
        host.controller.hostController.muteAllVideo()
        guest.await("selfAudio:false")
        guest.await("selfVideo:false")
        assertTrue(guest.platform.sfuUtils.audioMuted)
        assertTrue(guest.platform.sfuUtils.videoMuted)
        assertEquals(listOf("mute_self_audio", "mute_video"), guest.sent().map { it.type }.filter { it.startsWith("mute") })
    }

    @Test
    fun selectingDevicesAndDeviceChanges() {
        val client = TestClient(backend, backend.token("Ada"))
        client.init()
        client.await("initCompleted")
        val selfController = client.controller.selfController
        val media = client.platform.mediaUtils

        // Each device list has exactly one entry of the chosen type; setDevice must update both
        // the platform's selection and the controller's own selected device.
        val speaker = selfController.audioDevices.single { it.type == "SPEAKER" }
        selfController.setDevice(speaker)
        assertEquals(speaker, media.selectedAudio)
        assertEquals(speaker, selfController.selectedAudioDevice)
        val back = selfController.videoDevices.single { it.type == "BACK" }
        selfController.setDevice(back)
        assertEquals(back, media.selectedVideo)
        assertEquals(back, selfController.selectedVideoDevice)

        val usbCamera = DyteVideoDevice("usb", "EXTERNAL")
        // Plugging in a device raises a videoDevices or audioDevices event, after which the new
        // device is in the controller's list.
        client.platform.plugInVideoDevice(usbCamera)
        client.await("videoDevices")
        assertTrue(usbCamera in selfController.videoDevices)
        val headset = DyteAudioDevice("headset", "WIRED_HEADSET")
        client.platform.plugInAudioDevice(headset)
        client.await("audioDevices")
        assertTrue(headset in selfController.audioDevices)
    }

    @Test
    fun aRecorderViewSkipsTheSetupAndTheRoomNodeJoin() {
        // A PARTICIPANT preset with the RECORDER view type; it is not shown the setup screen.
        val recorder = TestClient(backend, backend.token("Rec", TestPreset.PARTICIPANT.copy(viewType = "RECORDER")))
        recorder.init()
        recorder.await("initCompleted")
        assertFalse(recorder.controller.self.shouldShowSetupScreen())

        recorder.controller.joinRoom()
        recorder.await("joined")
        // Joining still ends in joined, but no join_room is sent, no transports are created and
        // the room node lists no joined peers.
        assertTrue(recorder.sent().none { it.type == "join_room" })
        assertTrue(recorder.platform.sfuUtils.createdTransports.isEmpty())
        assertTrue(backend.roomNode.joinedPeerIds().isEmpty())
    }
}
