package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import kotlinx.serialization.Serializable

/**
 * The local participant as the backend knows them. organizationId is blank for anonymous users,
 * and preset is only sent by the v2 API.
 */
@Serializable
data class ParticipantInfo(
    val id: String? = null,
    val name: String,
    val picture: String? = null,
    val clientSpecificId: String? = null,
    val organizationId: String = "",
    val presetInfo: PresetInfo,
    val preset: ParticipantPreset? = null,
)

/**
 * viewType is the room layout, e.g. "GROUP_CALL" or "WEBINAR".
 */
@Serializable
data class PresetInfo(
    val viewType: String,
)
