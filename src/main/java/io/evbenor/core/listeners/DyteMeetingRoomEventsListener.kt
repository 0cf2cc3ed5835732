package io.evbenor.core.listeners

/**
 * Life of the meeting room: init, join, leave, socket state and meta changes.
 */
interface DyteMeetingRoomEventsListener {
    fun onMeetingInitStarted() {}
    fun onMeetingInitCompleted() {}
    fun onMeetingInitFailed(exception: Exception) {}
    fun onMeetingRoomJoinStarted() {}

    /**
     * The self participant is in the room; read it from the meeting's self.
     */
    fun onMeetingRoomJoined() {}
    fun onMeetingRoomJoinFailed(exception: Exception) {}
    fun onMeetingRoomLeaveStarted() {}
    fun onMeetingRoomLeft() {}

    /**
     * [state] is the socket state name, such as "connect" or "disconnect".
     */
    fun onMeetingStateChanged(state: String, isReconnect: Boolean) {}
    fun onHostKicked() {}
    fun onMetaUpdate() {}
}
