package io.evbenor.core.listeners

import io.evbenor.core.models.WaitListStatus

/**
 * Changes of the local participant. The audio, video and self updates carry no value: read the
 * new state from the meeting's self.
 */
interface DyteSelfEventsListener {
    fun onSelfAudioUpdate() {}
    fun onSelfVideoUpdate() {}
    fun onSelfUpdate() {}
    fun onSelfWaitListStatusUpdate(waitListStatus: WaitListStatus) {}
    fun onMeetingRoomJoinedWithoutCameraPermission() {}
    fun onMeetingRoomJoinedWithoutMicPermission() {}
    fun onWebinarPresentRequest() {}
    fun onWebinarStoppedPresenting() {}
}
