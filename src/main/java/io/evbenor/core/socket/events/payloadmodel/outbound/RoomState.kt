package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * Snapshot of the room: its peers, enabled plugins and pinned peer.
 */
@Serializable
data class RoomState(
    val roomUUID: String? = null,
    val roomName: String? = null,
    val displayTitle: String? = null,
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val plugins: List<RoomPlugin>? = null,
    val pinnedPeerId: String? = null,
)
