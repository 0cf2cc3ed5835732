package io.evbenor.core.feat

/**
 * A poll of the meeting with its current results. [createdBy] is the creator's display name.
 */
data class DytePollMessage(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>
)
