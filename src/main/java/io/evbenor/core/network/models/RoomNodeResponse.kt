package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Wire form of MeetingSessionInfo: the meeting title and the room node's socket link.
 */
@Serializable
data class RoomNodeResponse(
    val title: String = "",
    val roomNodeLink: String,
)
