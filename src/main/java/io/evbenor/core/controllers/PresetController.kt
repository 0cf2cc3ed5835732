package io.evbenor.core.controllers

import io.evbenor.core.network.info.GridInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.runBlocking

/**
 * Resolves the local participant's preset into permissions and the grid size.
 *
 * A v2 auth token reads the preset carried in the participant info; a v1 token (or a v2 answer
 * without a preset) fetches the v1 preset from the backend. The preset is resolved on first use,
 * which may come before init() (the self participant reads canRecord() while it is built), and
 * at the latest in init(). The v1 fetch blocks the calling thread, which must not be one the HTTP
 * client needs; the controllers' serial threads are fine.
 */
internal class PresetController(
    private val participantInfo: ParticipantInfo,
    controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), IPresetController {

    private class ResolvedPreset(val permissions: SelfPermissions, val gridInfo: GridInfo)

    /**
     * A failed resolution (fetch error, or IllegalArgumentException for a preset without
     * permissions) throws to the reader and is tried again on the next read.
     */
    private val resolvedPreset: ResolvedPreset by lazy {
        val v2Preset = participantInfo.preset
        if (controllerContainer.metaController.isV2AuthToken && v2Preset != null) {
            ResolvedPreset(
                SelfPermissions.getSelfPermissionsFromV2(v2Preset),
                GridInfo(v2Preset.maxVideoCount ?: DEFAULT_MAX_VIDEO_COUNT),
            )
        } else {
            val userPreset = runBlocking { controllerContainer.apiClient.getUserPreset() }
            ResolvedPreset(
                SelfPermissions.getSelfPermissionsFromV1(userPreset),
                GridInfo(userPreset.data?.preset?.maxVideoCount ?: DEFAULT_MAX_VIDEO_COUNT),
            )
        }
    }

    override val permissions: SelfPermissions
        get() = resolvedPreset.permissions

    override fun canPublishVideo(): Boolean = permissions.media.canPublishVideo

    override fun canPublishAudio(): Boolean = permissions.media.canPublishAudio

    override val canCreatePoll: Boolean
        get() = permissions.polls.canCreate

    override val canViewPoll: Boolean
        get() = permissions.polls.canView

    override val canVoteOnPoll: Boolean
        get() = permissions.polls.canVote

    override val canSendChatText: Boolean
        get() = permissions.chat.canSendText

    override val closePlugins: Boolean
        get() = permissions.plugins.canClose

    override val canStartPlugins: Boolean
        get() = permissions.plugins.canLaunch

    override val maxVideoCount: Int
        get() = resolvedPreset.gridInfo.maxParticipantsPerPage

    override val canSendChatFile: Boolean
        get() = permissions.chat.canSendFiles

    override fun canRecord(): Boolean = permissions.host.canTriggerRecording

    /**
     * True when any one host control (kick, mute audio, mute video, pin) is allowed.
     */
    override val canDoParticipantHostControls: Boolean
        get() = with(permissions.host) {
            canKickParticipant || canMuteAudio || canMuteVideo || canPinParticipant
        }

    override fun init() {
        controllerContainer.loggerController.traceLog(
            "preset resolved, max video count $maxVideoCount"
        )
    }

    companion object {
        private const val DEFAULT_MAX_VIDEO_COUNT = 6
    }
}
