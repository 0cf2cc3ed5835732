/*
 * Declares the media-transport contract. Callbacks report when the receive and send transports
 * connect, with their DTLS parameters passed as strings. A produce callback returns a string, and
 * the remaining accessors look up per-consumer data by consumer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ProduceData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel

interface IMediaSoupController {
    fun onReceiveTransportConnected(transportId: String, dtlsParameters: String)
    fun onSendTransportConnected(transportId: String, dtlsParameters: String)
    fun onProduce(transportId: String, kind: String, rtpParameters: String, appData: String?): String
    fun produceVideo()
    fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel)

    /**
     * The return is nullable, so callers must handle a consumer id that has no app data.
     */
    fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData?
    fun getProduceData(): ProduceData
    fun getVideoProduceId(): String?
    fun getConsumerType(consumerId: String): String
}
