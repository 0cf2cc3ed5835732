/*
 * Holds whether audio and video are enabled for a meeting.
 */
package io.evbenor.core.controllers

data class MeetingConfig(
    val enableAudio: Boolean,
    val enableVideo: Boolean,
)
