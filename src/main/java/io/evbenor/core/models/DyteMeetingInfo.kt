package io.evbenor.core.models

/**
 * What a meeting is joined with: the room, the participant's auth token, whether audio and video
 * start enabled, and the base URL of the REST API.
 */
data class DyteMeetingInfo(
    val roomName: String,
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String,
)
