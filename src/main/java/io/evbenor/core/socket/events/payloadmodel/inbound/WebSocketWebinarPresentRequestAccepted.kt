package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * This client is invited onto the stage; requestToJoinType tells what kind of request it is, for
 * example "REQUEST_TO_PRESENT".
 */
@Serializable
data class WebSocketWebinarPresentRequestAccepted(
    val requestToJoinType: String,
) : BasePayloadModel()
