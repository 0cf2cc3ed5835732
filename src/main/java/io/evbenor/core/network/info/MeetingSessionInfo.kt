/*
 * Pairs a session title with a room node link, both non-null.
 */
package io.evbenor.core.network.info

data class MeetingSessionInfo(
    val title: String,
    val roomNodeLink: String
)
