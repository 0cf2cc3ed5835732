/*
 * Holds the local participant and turns mute, unmute and device choices into SFU calls, socket
 * messages and update events. Before onEnteredInRoom, the audio and video toggles only change the
 * flags on self and fire an update. After it, they act on the media and tell the server. In that
 * state the audio flags, and the disabled video flag, are set later by the on-callbacks that
 * SocketController invokes when the matching server message arrives. init must run before self is
 * read.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SelfController(
    private val participantInfo: ParticipantInfo,
    controllerContainer: IControllerContainer
) : BaseController(controllerContainer), ISelfController {

    /**
     * Created only by init(). Reading self, or any method that touches it, before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selfParticipant: DyteSelfParticipant

    override val self: DyteSelfParticipant
        get() {
            return selfParticipant
        }

    /**
     * Runs on serialScope, so the caller returns at once. When joined, the flag is not changed
     * here; it changes when onAudioDisabled is invoked, which SocketController does for a
     * peer-muted message carrying this peer's id.
     */
    override fun disableAudio() {
        serialScope.launch {
            if (_roomJoined) {
                controllerContainer.platformUtilsProvider.sfuUtils.muteSelfAudio()
                controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.MUTE_SELF_AUDIO, null
                )
            } else {
                self._audioEnabled = false
                controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
            }
        }
    }

    override fun onAudioDisabled() {
        self._audioEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    /**
     * Runs on the calling thread, unlike disableAudio. Each guard (microphone permission, the
     * preset's publish right, the meeting's audio setting) returns silently, leaving the flag and
     * listeners untouched.
     */
    override fun enableAudio() {
        if (!controllerContainer.permissionController.isPermissionGranted(
                PermissionType.MICROPHONE
            )
        ) return
        if (!controllerContainer.presetController.canPublishAudio()) return
        if (!controllerContainer.metaController.isAudioEnabled) return
        // When joined, the flag flips later in onAudioEnabled, once the unmuted message for this
        // peer comes back.
        if (_roomJoined) {
            controllerContainer.platformUtilsProvider.sfuUtils.unmuteSelfAudio()
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null
            )
        } else {
            self._audioEnabled = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
        }
    }

    override fun onAudioEnabled() {
        self._audioEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    /**
     * Video is stopped on the peer connection in both branches, so capture halts before any server
     * reply.
     */
    override fun disableVideo() {
        serialScope.launch {
            if (_roomJoined) {
                controllerContainer.platformUtilsProvider.sfuUtils.muteSelfVideo()
                controllerContainer.platformUtilsProvider.peerConnectionUtils.stopVideo()

                val videoProduceId = controllerContainer.mediaSoupController.getVideoProduceId()

                // With no video producer id, no mute message reaches the server, so no
                // onVideoDisabled comes back: the flag and event are set here instead.
                videoProduceId?.let {
                    val data = hashMapOf("producerId" to JsonPrimitive(it))
                    controllerContainer.socketController.sendMessage(
                        OutboundMeetingEventType.MUTE_VIDEO,
                        JsonObject(data)
                    )
                } ?: onVideoDisabled().also { println("DyteMobileClient | SelfController disableVideo not producer id") }

            } else {
                controllerContainer.platformUtilsProvider.peerConnectionUtils.stopVideo()
                self._videoEnabled = false
                controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
            }
        }
    }

    /**
     * Reached from SocketController.handleProducerClosed and from disableVideo when there is no
     * producer id.
     */
    override fun onVideoDisabled() {
        self._videoEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * Called from SocketController.handleProducerConnect. It sets the same flag enableVideo
     * already set, so listeners can get a second OnSelfVideoUpdate.
     */
    override fun onVideoEnabled(videoProducerId: String) {
        self._videoEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * Unlike enableAudio, the flag and event are set here whether joined or not. When joined, a
     * producer is created before the SFU track is unmuted.
     */
    override fun enableVideo() {
        if (!controllerContainer.permissionController.isPermissionGranted(
                PermissionType.CAMERA
            )
        ) return
        if (!controllerContainer.presetController.canPublishVideo()) return
        if (!controllerContainer.metaController.isVideoEnabled) return

        if (this.roomJoined) {
            controllerContainer.mediaSoupController.produceVideo()
            controllerContainer.platformUtilsProvider.sfuUtils.unmuteSelfVideo()
        }
        self._videoEnabled = true
        controllerContainer.platformUtilsProvider.peerConnectionUtils.resumeVideo()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * This setter and the device getters below go straight to mediaUtils on each call; nothing is
     * cached here.
     */
    override fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        controllerContainer.platformUtilsProvider.mediaUtils.setAudioDevice(dyteAudioDevice)
    }

    override val audioDevices: List<DyteAudioDevice>
        get() {
            return controllerContainer.platformUtilsProvider.mediaUtils.getAudioDevices()
        }

    override val selectedAudioDevice: DyteAudioDevice
        get() {
            return controllerContainer.platformUtilsProvider.mediaUtils.getSelectedAudioDevice()
        }

    override fun onAudioDevicesChanged() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnAudioDevicesChanged)
    }

    override val videoDevices: List<DyteVideoDevice>
        get() {
            return controllerContainer.platformUtilsProvider.mediaUtils.getVideoDevices()
        }

    override fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        controllerContainer.platformUtilsProvider.mediaUtils.setVideoDevice(dyteVideoDevice)
    }

    override val selectedVideoDevice: DyteVideoDevice
        get() {
            return controllerContainer.platformUtilsProvider.mediaUtils.getSelectedVideoDevice()
        }

    override fun onVideoDevicesChanged() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnVideoDevicesChanged)
    }

    /**
     * Starts false and is set true only by onEnteredInRoom; nothing in this class sets it back.
     */
    private var _roomJoined: Boolean = false

    override val roomJoined: Boolean
        get() {
            return _roomJoined
        }

    /**
     * requireNotNull throws IllegalArgumentException when participantInfo.id is null, which leaves
     * selfParticipant unset. The flags take the preset's record right and false.
     */
    override fun init() {
        this.selfParticipant = DyteSelfParticipant(
            controllerContainer.metaController.peerId,
            requireNotNull(participantInfo.id),
            controllerContainer.metaController.displayName,
            participantInfo.picture,
            false,
            participantInfo.clientSpecificId,
            ParticipantFlags(controllerContainer.presetController.canRecord(), false),
            controllerContainer
        )

    }

    override fun onEnteredInRoom() {
        _roomJoined = true
    }

    override fun onUpdate() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfUpdate)
    }
}
