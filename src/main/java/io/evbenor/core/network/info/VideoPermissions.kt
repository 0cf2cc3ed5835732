/*
 * Decides whether the local participant may publish video, from the v1 or the v2 preset.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class VideoPermissions(
    val canPublish: Boolean
) {
    companion object {
        /**
         * Throws IllegalArgumentException when data, preset or permissions is null; a missing
         * video flag means false.
         */
        fun getVideoPermissionsFromV1(userPresetData: UserPresetDataWrapper): VideoPermissions {
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build video permissions from v1 api")
            // A permissions object with no produce, or a produce with no video, both give false.
            return VideoPermissions(permissions.produce?.video ?: false)
        }

        fun getVideoPermissionsFromV2(participantPreset: ParticipantPreset): VideoPermissions {
            // Only the exact string "ALLOWED" grants publishing. Any other value, including
            // another letter case, gives false.
            return VideoPermissions(participantPreset.permissions.media.video.canProduce == "ALLOWED")
        }
    }
}
