/*
 * Answers what the local user's preset allows. This covers publishing audio and video, polls, chat
 * text and files, plugins, recording and host controls, plus a maximum video count.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.SelfPermissions

interface IPresetController {
    val permissions: SelfPermissions

    fun canPublishVideo(): Boolean

    fun canPublishAudio(): Boolean

    val canCreatePoll: Boolean

    val canViewPoll: Boolean

    val canVoteOnPoll: Boolean

    val canSendChatText: Boolean

    val closePlugins: Boolean

    val canStartPlugins: Boolean

    val maxVideoCount: Int

    val canSendChatFile: Boolean

    fun canRecord(): Boolean

    val canDoParticipantHostControls: Boolean
}
