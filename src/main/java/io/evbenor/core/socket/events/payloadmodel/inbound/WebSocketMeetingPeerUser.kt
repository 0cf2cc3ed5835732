package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer of the room, as listed in the room state and the join reply, and as pushed when a peer
 * joins. id is the peer id; userId is the participant's account id.
 */
@Serializable
data class WebSocketMeetingPeerUser(
    val id: String? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val audioMuted: Boolean? = null,
    val videoMuted: Boolean? = null,
    val isHost: Boolean? = null,
    val flags: WebSocketPeerFlags? = null,
    val clientSpecificId: String? = null,
) : BasePayloadModel()
