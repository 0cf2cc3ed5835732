package io.evbenor.core.controllers

/**
 * What one meeting was started with, plus the values learned while it runs.
 */
internal class MeetingInfo(
    val authToken: String,
    val config: MeetingConfig,
    val baseUrl: String,
) {
    /**
     * Empty unless the caller sets it; the V2 meeting info has no room name.
     */
    var roomName: String = ""

    var meetingTitle: String? = null

    var meetingStartedAt: String? = null

    /**
     * Decoded from the auth token; null when the token carries none.
     */
    var meetingId: String? = null

    var isV2Meeting: Boolean = false
}
