package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantMediaPreset(
    val audio: ParticipantProducePreset,
    val video: ParticipantProducePreset,
)

/**
 * canProduce is "ALLOWED" when the participant may publish this kind of media.
 */
@Serializable
data class ParticipantProducePreset(
    val canProduce: String,
)
