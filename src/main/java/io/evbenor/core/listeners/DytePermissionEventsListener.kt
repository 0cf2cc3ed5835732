package io.evbenor.core.listeners

/**
 * The room was joined although a device permission was refused.
 */
interface DytePermissionEventsListener {
    fun onMeetingRoomJoinedWithoutCameraPermission() {}
    fun onMeetingRoomJoinedWithoutMicPermission() {}
}
