/*
 * Collects five host-action flags from a v1 or v2 preset and exposes them as a map keyed by
 * property name.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class HostPermissions(
    val canKickParticipant: Boolean,
    val canMuteAudio: Boolean,
    val canMuteVideo: Boolean,
    val canPinParticipant: Boolean,
    val canTriggerRecording: Boolean
) {
    companion object {
        fun getHostPermissionsFromV1(userPresetData: UserPresetDataWrapper): HostPermissions {
            // Only a null data, preset or permissions throws; each missing flag defaults to false.
            // For example, a preset with only kickParticipant = true gives a host who can kick but
            // do nothing else.
            userPresetData.data?.preset?.permissions?.let {
                val canMuteAudio = it.canDisableParticipantAudio ?: false
                val canMuteVideo = it.canDisableParticipantVideo ?: false
                val canKickParticipant = it.kickParticipant ?: false
                val canPinParticipant = it.pinParticipant ?: false
                val canTriggerRecording = it.canRecord ?: false

                // Arguments are positional, so they must follow the constructor order (kick,
                // audio, video, pin, recording), not the order they were read in.
                return HostPermissions(
                    canKickParticipant, canMuteAudio, canMuteVideo, canPinParticipant, canTriggerRecording
                )
            } ?: throw IllegalArgumentException("not sufficient data to build host permissions from v1 api")
        }

        fun getHostPermissionsFromV2(participantPreset: ParticipantPreset): HostPermissions {
            // V2 field names differ from the property names: disableParticipantAudio maps to
            // canMuteAudio and canRecord maps to canTriggerRecording.
            return HostPermissions(
                canKickParticipant = participantPreset.permissions.kickParticipant,
                canMuteAudio = participantPreset.permissions.disableParticipantAudio,
                canMuteVideo = participantPreset.permissions.disableParticipantVideo,
                canPinParticipant = participantPreset.permissions.pinParticipant,
                canTriggerRecording = participantPreset.permissions.canRecord,
            )
        }
    }

    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canMuteAudio" to canMuteAudio,
            "canMuteVideo" to canMuteVideo,
            "canKickParticipant" to canKickParticipant,
            "canPinParticipant" to canPinParticipant,
            "canTriggerRecording" to canTriggerRecording
        )
    }
}
