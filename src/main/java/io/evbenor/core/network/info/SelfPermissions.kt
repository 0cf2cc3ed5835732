/*
 * Turns either preset shape into one SelfPermissions record. The v1 builder reads an all-nullable
 * tree, throws when the permissions object is absent and treats each missing flag it reads itself
 * as false. The v2 builder reads non-null fields directly. Host, media and chat parts come from
 * their own FromV1/FromV2 builders. Plugin, waiting-room and poll flags are copied in place.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Everything the local participant may do, built from the v1 or the v2 preset.
 */
data class SelfPermissions(
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val waitingRoom: WaitingRoomPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val polls: PollPermissions,
) {
    companion object {
        /**
         * Throws IllegalArgumentException when data, preset or permissions is null.
         */
        fun getSelfPermissionsFromV1(userPresetData: UserPresetDataWrapper): SelfPermissions {
            // This is checked once, so the flags below only need ?. on their sub-objects. For
            // example, a preset that has permissions but no polls object gives all three poll
            // flags as false instead of throwing.
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build self permissions from v1 api")
            // The host, media and chat builders get the whole wrapper rather than the checked
            // permissions object.
            return SelfPermissions(
                host = HostPermissions.getHostPermissionsFromV1(userPresetData),
                plugins = PluginPermissions(
                    canLaunch = permissions.plugins?.canStart ?: false,
                    canClose = permissions.plugins?.canClose ?: false,
                ),
                waitingRoom = WaitingRoomPermissions(permissions.acceptWaitingRequests ?: false),
                media = MediaPermissions.getMediaPermissionsFromV1(userPresetData),
                chat = ChatPermissions.getChatPermissionsFromV1(userPresetData),
                polls = PollPermissions(
                    canCreate = permissions.polls?.canCreate ?: false,
                    canView = permissions.polls?.canView ?: false,
                    canVote = permissions.polls?.canVote ?: false,
                ),
            )
        }

        fun getSelfPermissionsFromV2(participantPreset: ParticipantPreset): SelfPermissions {
            // Plugins and polls are read without ?., so they are non-null types here and need no
            // fallback.
            val permissions = participantPreset.permissions
            return SelfPermissions(
                host = HostPermissions.getHostPermissionsFromV2(participantPreset),
                plugins = PluginPermissions(
                    canLaunch = permissions.plugins.canStart,
                    canClose = permissions.plugins.canClose,
                ),
                waitingRoom = WaitingRoomPermissions(permissions.acceptWaitingRequests),
                media = MediaPermissions.getMediaPermissionsFromV2(participantPreset),
                chat = ChatPermissions.getChatPermissionsFromV2(participantPreset),
                polls = PollPermissions(
                    canCreate = permissions.polls.canCreate,
                    canView = permissions.polls.canView,
                    canVote = permissions.polls.canVote,
                ),
            )
        }
    }
}

/**
 * canLaunch adds a plugin to the room; canClose removes one.
 */
data class PluginPermissions(
    val canLaunch: Boolean,
    val canClose: Boolean,
)

/**
 * Holds the v1 acceptWaitingRequests flag, read as false when missing, or the v2 flag as it is.
 */
data class WaitingRoomPermissions(
    val canAcceptRequests: Boolean,
)

/**
 * Copied flag by flag from either preset's poll section, with v1 gaps read as false.
 */
data class PollPermissions(
    val canCreate: Boolean,
    val canView: Boolean,
    val canVote: Boolean,
)
