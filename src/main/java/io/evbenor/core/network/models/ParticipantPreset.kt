package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Preset of the participant as the v2 API sends it inside the participant info.
 * maxVideoCount, when present, caps the videos shown on one grid page.
 */
@Serializable
class ParticipantPreset internal constructor(
    internal val permissions: ParticipantPresetPermission,
    val maxVideoCount: Int? = null,
)
