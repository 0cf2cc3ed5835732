// Stand-in for the device platform (camera, microphone, permissions, WebRTC/SFU, video rendering,
// web views) that the library's caller hands to Controller; it is a stand-in, not the real platform.
package io.evbenor.core.stubs.platform

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.platform.IDyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDytePeerConnectionUtils
import io.evbenor.core.platform.IDytePermissionUtils
import io.evbenor.core.platform.IDytePlatformUtils
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteVideoUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Platform provider for tests. Every util records what the library tells it; the test hooks
 * ([deny], [plugInAudioDevice], [plugInVideoDevice], the web views' hooks) act as the device would.
 */
class PlatformStandIn : IDytePlatformUtilsProvider {
    /** The container Controller handed in through [init]; null before that. */
    @Volatile
    var controllerContainer: IControllerContainer? = null
        private set

    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
    }

    override val logger = LoggerStandIn()
    override val sfuUtils = SfuStandIn()
    override val mediaUtils = MediaUtilsStandIn { controllerContainer }
    override val videoUtils = VideoUtilsStandIn()
    override val platformUtils = PlatformUtilsStandIn()
    override val permissionUtils = PermissionUtilsStandIn()
    override val peerConnectionUtils = PeerConnectionUtilsStandIn()

    /** Every web view created so far, oldest first. */
    val webViews = CopyOnWriteArrayList<WebViewStandIn>()

    override fun createWebView(): WebViewStandIn = WebViewStandIn().also { webViews.add(it) }

    /** The user refuses [type]: it stays denied for every later check and request. */
    fun deny(type: PermissionType) = permissionUtils.deny(type)

    fun plugInAudioDevice(device: DyteAudioDevice) = mediaUtils.plugInAudioDevice(device)

    fun plugInVideoDevice(device: DyteVideoDevice) = mediaUtils.plugInVideoDevice(device)
}

class LoggerStandIn : IDyteLogger {
    override fun enableLogger(enable: Boolean) {}
}

/** Grants every permission except the denied ones. */
class PermissionUtilsStandIn : IDytePermissionUtils {
    val denied: MutableSet<PermissionType> = ConcurrentHashMap.newKeySet()

    fun deny(type: PermissionType) {
        denied.add(type)
    }

    override fun isPermissionGranted(permission: Permission): Boolean = permission.type !in denied

    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        permissions.forEach { it.isGranted = isPermissionGranted(it) }
        if (permissions.all { it.isGranted }) onPermissionGranted() else onPermissionDenied()
    }
}

class PlatformUtilsStandIn : IDytePlatformUtils {
    override val osName = "Android"
    override val osVersion = "15"

    /** A fresh random id on every read. */
    override val uuid: String
        get() = UUID.randomUUID().toString()

    /**
     * Reads the token as a JWT (header.payload.signature, base64url). Returns the payload's
     * meetingId (v2 token) or null when it has none (v1 token); a token that is not a JWT with a
     * JSON object payload throws IllegalArgumentException.
     */
    override fun decodeAuthToken(token: String): String? {
        val parts = token.split('.')
        require(parts.size == 3) { "auth token is not header.payload.signature" }
        val payload = try {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
        } catch (e: Exception) {
            throw IllegalArgumentException("auth token payload is not base64url JSON", e)
        }
        require(payload is JsonObject) { "auth token payload is not a JSON object" }
        return (payload["meetingId"] as? JsonPrimitive)?.contentOrNull
    }

    override fun getUrlEncodedString(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    override fun printThread() {
        println("platform stand-in | thread ${Thread.currentThread().name}")
    }
}

/** Speaker and earpiece, front and back cameras; the earpiece and front camera start selected. */
class MediaUtilsStandIn(private val container: () -> IControllerContainer?) : IDyteMediaUtils {
    private val speaker = DyteAudioDevice("speaker", "SPEAKER")
    val audioDeviceList = CopyOnWriteArrayList(listOf(speaker, DyteAudioDevice("earpiece", "EARPIECE")))
    val videoDeviceList = CopyOnWriteArrayList(listOf(DyteVideoDevice("front", "FRONT"), DyteVideoDevice("back", "BACK")))

    @Volatile
    var selectedAudio: DyteAudioDevice = audioDeviceList[1]
        private set

    @Volatile
    var selectedVideo: DyteVideoDevice = videoDeviceList[0]
        private set

    override fun init() {}

    override fun routeAudioFromSpeakerphone() {
        selectedAudio = speaker
    }

    override fun setAudioDevice(device: DyteAudioDevice) {
        selectedAudio = device
    }

    override fun getAudioDevices(): List<DyteAudioDevice> = audioDeviceList.toList()

    override fun getSelectedAudioDevice(): DyteAudioDevice = selectedAudio

    override fun getVideoDevices(): List<DyteVideoDevice> = videoDeviceList.toList()

    override fun setVideoDevice(device: DyteVideoDevice) {
        selectedVideo = device
    }

    override fun getSelectedVideoDevice(): DyteVideoDevice = selectedVideo

    /** A device appears (headset, USB camera...): added, then the self controller is told. */
    fun plugInAudioDevice(device: DyteAudioDevice) {
        audioDeviceList.add(device)
        checkNotNull(container()) { "provider not initialised" }.selfController.onAudioDevicesChanged()
    }

    fun plugInVideoDevice(device: DyteVideoDevice) {
        videoDeviceList.add(device)
        checkNotNull(container()) { "provider not initialised" }.selfController.onVideoDevicesChanged()
    }
}

/** One view per participant id (and one per screen share), kept until destroyAll. */
class VideoUtilsStandIn : IDyteVideoUtils {
    val videoViews = ConcurrentHashMap<String, VideoView>()
    val screenShareViews = ConcurrentHashMap<String, VideoView>()

    override fun getVideoView(participant: DyteMeetingParticipant): VideoView =
        videoViews.computeIfAbsent(participant.id) { VideoView(false) }

    override fun getScreenShareView(participant: DyteMeetingParticipant): VideoView =
        screenShareViews.computeIfAbsent(participant.id) { VideoView(true) }

    override fun destroyAll() {
        videoViews.clear()
        screenShareViews.clear()
    }
}

class PeerConnectionUtilsStandIn : IDytePeerConnectionUtils {
    @Volatile
    var videoStopped = false
        private set

    override fun stopVideo() {
        videoStopped = true
    }

    override fun resumeVideo() {
        videoStopped = false
    }
}
