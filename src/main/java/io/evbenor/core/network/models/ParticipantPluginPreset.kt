/*
 * Wire form of the v2 plugin flags, copied into PluginPermissions.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPluginPreset(
    val canStart: Boolean,
    val canClose: Boolean,
)
