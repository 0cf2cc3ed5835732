// Stand-in for the device platform (camera, microphone, permissions, WebRTC/SFU, video rendering,
// web views) that the library's caller hands to Controller; it is a stand-in, not the real platform.
package io.evbenor.core.stubs.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * SFU client stand-in. It records what it is told and, like a real client, reports its transports
 * and producers back through the container's mediaSoupController and connectionController. The
 * reports run on its own thread, so they never block the caller (whose reply may need the caller's
 * thread).
 */
class SfuStandIn : IDyteMediaSoupUtils {
    @Volatile
    var controllerContainer: IControllerContainer? = null
        private set

    @Volatile
    var audioMuted = false
        private set

    @Volatile
    var videoMuted = false
        private set

    @Volatile
    var leftCall = false
        private set

    /** Ids of the transports created, in order. */
    val createdTransports = CopyOnWriteArrayList<String>()

    /** Ids of the transports reported connected, in order. */
    val connectedTransports = CopyOnWriteArrayList<String>()

    /** Consumers currently open. */
    val consumers = CopyOnWriteArrayList<WebSocketConsumerModel>()

    override val selfTrack = Pair("audio-track", "video-track")

    private val dtlsParameters =
        """{"role":"client","fingerprints":[{"algorithm":"sha-256","value":"${UUID.randomUUID()}"}]}"""

    private val reporter = Executors.newSingleThreadExecutor { task ->
        Thread(task, "platform-sfu-reports").apply { isDaemon = true }
    }

    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
    }

    override fun leaveCall() {
        leftCall = true
    }

    override fun muteSelfAudio() {
        audioMuted = true
    }

    override fun unmuteSelfAudio() {
        audioMuted = false
    }

    override fun muteSelfVideo() {
        videoMuted = true
    }

    override fun unmuteSelfVideo() {
        videoMuted = false
    }

    override fun loadRouterRtpCapabilities(routerRtpCapabilities: String) {}

    /** The receive transport connects at once. */
    override fun createWebRtcTransportRecv(
        webRtcCreateTransportModel: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = requireNotNull(webRtcCreateTransportModel.id) { "receive transport without id" }
        createdTransports.add(id)
        connectTransport(id, false)
    }

    /** The send transport waits for [connectTransport]. */
    override fun createWebRtcTransportProd(
        webRtcCreateTransportModel: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = requireNotNull(webRtcCreateTransportModel.id) { "send transport without id" }
        createdTransports.add(id)
    }

    /** Reports the transport connected; a producing one then produces audio and video. */
    override fun connectTransport(transportId: String, producing: Boolean) {
        report { container ->
            connectedTransports.add(transportId)
            if (!producing) {
                container.mediaSoupController.onReceiveTransportConnected(transportId, dtlsParameters)
                container.connectionController.onReceiveTransportStateChanged("connected")
                return@report
            }
            container.mediaSoupController.onSendTransportConnected(transportId, dtlsParameters)
            container.connectionController.onSendTransportStateChanged("connected")
            container.mediaSoupController.onProduce(transportId, "audio", rtpParameters(1), null)
            container.mediaSoupController.onProduce(transportId, "video", rtpParameters(2), """{"screenShare":false}""")
        }
    }

    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        consumers.add(webSocketConsumerModel)
        onDone()
    }

    override fun handleCloseConsumer(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        consumers.removeIf { it.id == webSocketConsumerClosedModel.id }
    }

    private fun rtpParameters(ssrc: Int) = """{"codecs":[],"encodings":[{"ssrc":$ssrc}]}"""

    private fun report(block: (IControllerContainer) -> Unit) {
        val container = checkNotNull(controllerContainer) { "SFU stand-in used before init" }
        reporter.execute {
            try {
                block(container)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
