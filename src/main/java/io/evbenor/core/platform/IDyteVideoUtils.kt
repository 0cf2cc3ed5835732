package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * Creates and releases the views that render participants' video.
 */
interface IDyteVideoUtils {
    fun destroyAll()
    fun getVideoView(participant: DyteMeetingParticipant): VideoView
    fun getScreenShareView(participant: DyteMeetingParticipant): VideoView
}
