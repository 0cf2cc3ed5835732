package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller

class DyteMeta internal constructor(private val controller: Controller) {
    /**
     * Each property reads metaController on every access, so nothing is cached here.
     */
    val roomName: String get() = controller.metaController.roomName

    /**
     * Empty until the room node has reported the title.
     */
    val meetingTitle: String get() = controller.metaController.meetingTitle

    /**
     * Empty until the room has been joined.
     */
    val meetingStartedTimestamp: String get() = controller.metaController.meetingStartedTimestamp

    /**
     * The view type of this participant's preset, e.g. "GROUP_CALL" or "WEBINAR".
     */
    val roomType: String get() = controller.metaController.roomType

    val isWebinar: Boolean get() = controller.metaController.isWebinar

    val isGroupCall: Boolean get() = controller.metaController.isGroupCall

    /**
     * The peer id of this client in the meeting.
     */
    val peerId: String get() = controller.metaController.peerId
}
