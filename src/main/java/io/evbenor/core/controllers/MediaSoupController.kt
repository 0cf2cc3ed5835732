/*
 * Turns the media client's transport-connect and produce callbacks into JSON socket messages and
 * keeps the consumers it is told about. Each send is launched on serialScope, so callbacks return
 * before any response arrives. onProduce stores the parameters of every video track it sees. If
 * video is off, it does not send them, and produceVideo can send them later. Both produce paths
 * record the id the server returns for video. onNewConsumer fills a list that the id-based lookups
 * search.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ProduceData
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MediaSoupController(
    controllerContainer: IControllerContainer,
) :
    BaseController(controllerContainer), IMediaSoupController {

    /**
     * Set only by onProduce when kind is "video", and replaced on each such call; produceVideo
     * checks isInitialized before reading it.
     */
    private lateinit var _produceData: ProduceData

    override fun getProduceData() = _produceData

    /**
     * Stays null until a PRODUCE response for a video track has been parsed.
     */
    private var _videoProduceId: String? = null

    override fun getVideoProduceId() = _videoProduceId

    override fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) {
        println("DyteMobileClient | MediaSoupController onReceiveTransportConnected ")
        controllerContainer.loggerController.traceLog("onReceiveTransportConnected")
        val payloadMap = HashMap<String, JsonElement>()
        payloadMap["transportId"] = JsonPrimitive(transportId)
        // The DTLS parameters arrive as a JSON string and are parsed so they nest as an object
        // rather than a quoted string; malformed JSON throws here, on the caller's thread.
        payloadMap["dtlsParameters"] = BaseApiService.json.parseToJsonElement(dtlsParameters)

        val payload: JsonObject = JsonObject(payloadMap)
        // The response is only printed, so a failed connect is not reported back to the caller.
        serialScope.launch {
            val resp = controllerContainer.socketController.sendMessage(
                outboundMeetingEventType = OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT, payload = payload
            )
            println("DyteMobileClient | MediaSoupController onReceiveTransportConnected recv transport $resp")
        }
    }

    override fun onSendTransportConnected(transportId: String, dtlsParameters: String) {
        println("DyteMobileClient | MediaSoupController onSendTransportConnected ")
        controllerContainer.loggerController.traceLog("onSendTransportConnected")
        val payloadMap = HashMap<String, JsonElement>()
        payloadMap["transportId"] = JsonPrimitive(transportId)
        payloadMap["dtlsParameters"] = BaseApiService.json.parseToJsonElement(dtlsParameters)

        val payload: JsonObject = JsonObject(payloadMap)
        serialScope.launch {
            val resp = controllerContainer.socketController.sendMessage(
                outboundMeetingEventType = OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT, payload = payload
            )
            println("DyteMobileClient | MediaSoupController onReceiveTransportConnected send transport $resp")
        }
    }

    override fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String?
    ): String {
        println("DyteMobileClient | MediaSoupController onProduce ")
        // Video parameters are stored even when video is disabled, so a later produceVideo can
        // send the same transport and RTP parameters.
        if (kind == "video") {
            _produceData = ProduceData(
                transportId = transportId, kind = kind, rtpParameters = rtpParameters,
                appData = appData
            )
            // With video disabled nothing is sent, and the caller gets the same empty string as on
            // success.
            if (!controllerContainer.selfController.self.videoEnabled) {
                return ""
            }
        }
        val payloadMap = HashMap<String, JsonElement>()
        payloadMap["transportId"] = JsonPrimitive(transportId)
        payloadMap["rtpParameters"] = BaseApiService.json.parseToJsonElement(rtpParameters)
        payloadMap["kind"] = JsonPrimitive(kind)
        if (appData != null) {
            payloadMap["appData"] = BaseApiService.json.parseToJsonElement(appData)
        }
        serialScope.launch {
            val resp = controllerContainer.socketController.sendMessage(
                outboundMeetingEventType = OutboundMeetingEventType.PRODUCE,
                payload = JsonObject(payloadMap)
            )

            // A payload of any other type makes this cast throw inside the coroutine, and
            // _videoProduceId is then left unchanged.
            val parsedResponse =
                controllerContainer.socketMessageResponseParser.parseResponse(resp).payload as WebSocketProducerConnectModel
            if (kind == "video") {
                _videoProduceId = parsedResponse.id
            }

        }
        // Returned before the send completes; the produced id is recorded asynchronously.
        return ""
    }

    override fun produceVideo() {
        println("DyteMobileClient | MediaSoupController produceVideo")
        controllerContainer.platformUtilsProvider.platformUtils.printThread()
        // Called before any video onProduce, this does nothing.
        if (!::_produceData.isInitialized) {
            return
        }
        val payloadMap = HashMap<String, JsonElement>()
        payloadMap["transportId"] = JsonPrimitive(_produceData.transportId)
        // A null rtpParameters throws here, before anything is launched.
        payloadMap["rtpParameters"] =
            BaseApiService.json.parseToJsonElement(_produceData.rtpParameters!!)
        payloadMap["kind"] = JsonPrimitive(_produceData.kind)
        // As in onProduce, a track without app data is produced without it.
        _produceData.appData?.let { payloadMap["appData"] = BaseApiService.json.parseToJsonElement(it) }

        serialScope.launch {
            runBlocking {
                // A failure in the send, parse, cast or id check is printed and swallowed, so
                // _videoProduceId keeps its previous value.
                try {
                    val resp = controllerContainer.socketController.sendMessage(
                        outboundMeetingEventType = OutboundMeetingEventType.PRODUCE,
                        payload = JsonObject(payloadMap)
                    )
                    val parsedResp =
                        controllerContainer.socketMessageResponseParser.parseResponse(resp).payload as WebSocketProducerConnectModel
                    _videoProduceId = requireNotNull(parsedResp.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Entries are appended and never removed here; if two share an id, lookups find the first one
     * added.
     */
    private val consumers = mutableListOf<WebSocketConsumerModel>()

    override fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel) {
        consumers.add(webSocketConsumerModel)
    }

    override fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData {
        // An unknown id throws NullPointerException, and a known consumer without app data throws
        // IllegalArgumentException.
        return requireNotNull(consumers.find { it.id == consumerId }!!.appData)
    }

    /**
     * An unknown id or a null kind both end in the same IllegalArgumentException.
     */
    override fun getConsumerType(consumerId: String): String {
        return consumers.find { it.id == consumerId }?.kind
            ?: throw IllegalArgumentException("consumer with $consumerId not found")
    }
}
