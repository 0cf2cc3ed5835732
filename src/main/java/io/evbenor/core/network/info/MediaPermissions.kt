/*
 * Combines a private video permission object with an audio flag from a v1 or v2 preset; the map
 * exposes only the audio flag and the derived video flag.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class MediaPermissions(
    private val video: VideoPermissions,
    val canPublishAudio: Boolean
) {
    companion object {
        fun getMediaPermissionsFromV1(userPresetData: UserPresetDataWrapper): MediaPermissions {
            userPresetData.data?.preset?.permissions?.let {
                // Video parsing is handed the whole wrapper rather than the permissions already
                // unwrapped here.
                val videoPermissions = VideoPermissions.getVideoPermissionsFromV1(userPresetData)
                val produceAudio = it.produce?.audio ?: false

                return MediaPermissions(videoPermissions, produceAudio)
            } ?: throw IllegalArgumentException("not sufficient data to build media permissions from v1 api")
        }

        fun getMediaPermissionsFromV2(participantPreset: ParticipantPreset): MediaPermissions {
            return MediaPermissions(
                VideoPermissions.getVideoPermissionsFromV2(participantPreset),
                participantPreset.permissions.media.audio.canProduce == "ALLOWED"
            )
        }
    }

    /**
     * Copied once at construction, since the private video object is not otherwise exposed.
     */
    val canPublishVideo: Boolean = video.canPublish

    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canPublishAudio" to canPublishAudio,
            "canPublishVideo" to canPublishVideo
        )
    }
}
