package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Reply to a room-state request.
 */
@Serializable
data class WebSocketRoomStateModel(
    val roomState: RoomState? = null,
) : BasePayloadModel()
