/*
 * Wire form of the v2 poll flags, copied into PollPermissions.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPollPreset(
    val canCreate: Boolean,
    val canView: Boolean,
    val canVote: Boolean,
)
