package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel

/**
 * Transport and consumer handling of the media-server client. Transports and producers it creates
 * are reported back through controllerContainer.mediaSoupController.
 */
interface IDyteMediaSoupUtils : IDyteSFUUtils {
    fun init(controllerContainer: IControllerContainer)
    fun handleCloseConsumer(webSocketConsumerClosedModel: WebSocketConsumerClosedModel)

    /**
     * [onDone] acknowledges the new consumer to the server once it is set up.
     */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)

    /**
     * Takes the router capabilities as a JSON string.
     */
    fun loadRouterRtpCapabilities(routerRtpCapabilities: String)
    fun createWebRtcTransportRecv(
        webRtcCreateTransportModel: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    )
    fun createWebRtcTransportProd(
        webRtcCreateTransportModel: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    )

    /**
     * Local audio and video tracks (first and second), or null before any exist.
     */
    val selfTrack: Pair<Any?, Any?>?
    fun connectTransport(transportId: String, producing: Boolean)
}
