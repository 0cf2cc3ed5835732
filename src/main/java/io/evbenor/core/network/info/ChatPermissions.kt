/*
 * Builds a two-flag chat permission set from either of two preset shapes and flattens it to a
 * string-keyed map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ChatPermissions(
    val canSendText: Boolean,
    val canSendFiles: Boolean
) {
    companion object {

        fun getChatPermissionsFromV1(userPresetData: UserPresetDataWrapper): ChatPermissions {
            // A null data, preset or permissions throws; below that, a missing chat or
            // public-props value becomes false, so a partial v1 preset denies rather than fails.
            userPresetData.data?.preset?.permissions?.let {
                val text = it.chat?.chatPublicProps?.text ?: false
                val files = it.chat?.chatPublicProps?.files ?: false
                return ChatPermissions(text, files)
            } ?: throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")
        }

        /**
         * The v2 path reads the fields directly, with no null handling or defaults.
         */
        fun getChatPermissionsFromV2(participantPreset: ParticipantPreset): ChatPermissions {
            return ChatPermissions(
                canSendText = participantPreset.permissions.chat.public.text,
                canSendFiles = participantPreset.permissions.chat.public.files,
            )
        }
    }

    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canSendText" to canSendText,
            "canSendFiles" to canSendFiles,
        )
    }
}
