package io.evbenor.core.models

/**
 * Where the local participant stands with the waiting room.
 */
enum class WaitListStatus {
    NONE, WAITING, ACCEPTED, REJECTED
}
