package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantChatPreset(
    val public: ParticipantPublicChatPreset,
)

/**
 * What may be sent to the room-wide chat.
 */
@Serializable
data class ParticipantPublicChatPreset(
    val text: Boolean,
    val files: Boolean,
)
