package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * Reply to the room join. When waitlisted is true the local peer waits for admission; the
 * waitlisted peers are those already waiting, for members who may admit them.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val waitlisted: Boolean? = null,
    val startedAt: String? = null,
    val waitlistedPeers: List<WebSocketMeetingPeerUser>? = null,
    val pinnedPeerId: String? = null,
) : BasePayloadModel()
