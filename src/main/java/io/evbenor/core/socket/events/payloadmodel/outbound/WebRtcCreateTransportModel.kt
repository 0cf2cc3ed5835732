package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A transport created on the server; the ICE and DTLS parameters are kept as raw JSON for the
 * media layer.
 */
@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: JsonElement? = null,
    val iceCandidates: JsonElement? = null,
    val dtlsParameters: JsonElement? = null,
    val producing: Boolean? = null,
    val consuming: Boolean? = null,
) : BasePayloadModel()
