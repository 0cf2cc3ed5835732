package io.evbenor.core.feat

/**
 * One vote on a poll option: the voter's participant id and name.
 */
data class DytePollVote(
    val id: String,
    val name: String
)
