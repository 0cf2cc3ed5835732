package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Preset of the participant as the v1 API sends it. Every level may be missing; the permission
 * builders throw when the permissions object is absent and read a missing flag as false.
 */
@Serializable
data class UserPresetDataWrapper(
    val data: UserPresetData? = null,
)

@Serializable
data class UserPresetData(
    val preset: UserPreset? = null,
)

/**
 * maxVideoCount, when present, caps the videos shown on one grid page.
 */
@Serializable
data class UserPreset(
    val permissions: UserPresetPermissions? = null,
    val maxVideoCount: Int? = null,
)

@Serializable
data class UserPresetPermissions(
    val acceptWaitingRequests: Boolean? = null,
    val canDisableParticipantAudio: Boolean? = null,
    val canDisableParticipantVideo: Boolean? = null,
    val kickParticipant: Boolean? = null,
    val pinParticipant: Boolean? = null,
    val canRecord: Boolean? = null,
    val produce: UserPresetProducePermissions? = null,
    val chat: UserPresetChatPermissions? = null,
    val plugins: UserPresetPluginPermissions? = null,
    val polls: UserPresetPollPermissions? = null,
)

@Serializable
data class UserPresetProducePermissions(
    val audio: Boolean? = null,
    val video: Boolean? = null,
)

@Serializable
data class UserPresetChatPermissions(
    val chatPublicProps: UserPresetChatPublicProps? = null,
)

@Serializable
data class UserPresetChatPublicProps(
    val text: Boolean? = null,
    val files: Boolean? = null,
)

@Serializable
data class UserPresetPluginPermissions(
    val canStart: Boolean? = null,
    val canClose: Boolean? = null,
)

@Serializable
data class UserPresetPollPermissions(
    val canCreate: Boolean? = null,
    val canView: Boolean? = null,
    val canVote: Boolean? = null,
)
