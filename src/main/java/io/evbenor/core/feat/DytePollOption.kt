package io.evbenor.core.feat

/**
 * One option of a poll: its text, the votes it got and their number.
 */
data class DytePollOption(
    val text: String,
    val votes: List<DytePollVote>?,
    val count: Int
)
