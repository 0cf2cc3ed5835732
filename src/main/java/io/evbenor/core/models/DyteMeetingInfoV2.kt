package io.evbenor.core.models

/**
 * Meeting info for auth tokens that already name their meeting, so no room name is given.
 */
data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String,
)
