package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * RTP capabilities of the room's router, kept as raw JSON for the media layer.
 */
@Serializable
data class RouterCapabilitiesModel(
    val codecs: JsonArray? = null,
    val headerExtensions: JsonArray? = null,
) : BasePayloadModel()
