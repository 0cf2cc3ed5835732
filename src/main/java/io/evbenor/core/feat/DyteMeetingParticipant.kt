package io.evbenor.core.feat

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.listeners.DyteParticipantUpdateListener

/**
 * Representation of a meeting participant.
 */
abstract class DyteMeetingParticipant internal constructor(
    /**
     * Dyte identifier for the participant.
     */
    open val id: String,
    /**
     * User ID for the participant.
     */
    open val userId: String,
    /**
     * Display name of the participant.
     */
    open val name: String,
    /**
     * Picture of the participant.
     */
    open val picture: String?,
    open val isHost: Boolean,
    /**
     * Client-specific participant ID.
     */
    open val clientSpecificId: String?,
    /**
     * Dyte feature configuration of the participant.
     */
    open val flags: ParticipantFlags,
    internal val controllerContainer: IControllerContainer
) {
    // region Properties
    /**
     * Video track associated with the participant.
     */
    val videoTrack get() = this._videoTrack
    /**
     * Mutable only inside the module, while callers see the read-only videoTrack. It is null until
     * a track is assigned.
     */
    internal var _videoTrack: Any? = null

    /**
     * Screenshare video track associated with the participant.
     */
    val screenShareTrack get() = this._screenShareTrack
    internal var _screenShareTrack: Any? = null

    /**
     * Returns true if participant's audio is enabled, else false.
     */
    val audioEnabled get() = this._audioEnabled
    /**
     * Stays false until set inside the module. The same holds for _videoEnabled.
     */
    internal var _audioEnabled: Boolean = false

    /**
     * Returns true if participant's video is enabled, else false.
     */
    val videoEnabled get() = this._videoEnabled
    internal var _videoEnabled: Boolean = false
    // endregion

    /**
     * Force disable video for the current participant.
     */
    @Throws(Exception::class)
    open fun disableVideo() = this.controllerContainer.hostController.muteVideo(this)

    /**
     * Returns a map representation of the Participant object.
     */
    open fun toMap(): MutableMap<String, Any?> {
        // A new HashMap is built on each call, so callers and overriding subclasses may add keys
        // without affecting other callers.
        val map = HashMap<String, Any?>()
        map["id"] = this.id
        map["userId"] = this.userId
        map["name"] = this.name
        map["picture"] = this.picture
        map["isHost"] = this.isHost
        map["clientSpecificId"] = this.clientSpecificId
        // Nested map from flags, so the result is two levels deep.
        map["flags"] = this.flags.toMap()
        // Values are read at call time. The map does not follow later audio or video changes.
        map["audioEnabled"] = this.audioEnabled
        map["videoEnabled"] = this.videoEnabled
        return map
    }

    /**
     * Force disable audio for the current participant.
     */
    @Throws(Exception::class)
    open fun disableAudio() = this.controllerContainer.hostController.muteAudio(this)

    /**
     * Removes the current participant from the meeting.
     */
    @Throws(Exception::class)
    open fun kick() = this.controllerContainer.hostController.kick(this.id)

    /**
     * Accept the current wait-listed participant into the meeting.
     */
    @Throws(Exception::class)
    open fun acceptWaitListedRequest() =
        this.controllerContainer.waitlistController.acceptWaitlistedRequest(this)

    /**
     * Reject the current participant from joining the meeting if the current participant is
     * on wait-list.
     */
    @Throws(Exception::class)
    open fun rejectWaitListedRequest() =
        this.controllerContainer.waitlistController.rejectWaitlistedRequest(this)

    /**
     * Pin the current participant.
     */
    @Throws(Exception::class)
    open fun pin() = this.controllerContainer.hostController.pinParticipant(this)

    /**
     * Unpin the pinned participant.
     */
    @Throws(Exception::class)
    open fun unpin() = this.controllerContainer.hostController.unpinParticipant()

    /**
     * Returns true if the current participant is pinned.
     */
    val isPinned: Boolean
        get() {
            // No pinned participant means false.
            val pinnedParticipant = this.controllerContainer.participantController.pinnedParticipant
                ?: return false
            // Compared by id, not by reference, so another instance with the same id also counts
            // as pinned.
            return pinnedParticipant.id == this.id
        }

    /**
     * Add a callback to listen to the current participant's events.
     */
    fun addParticipantUpdateListener(
        participantUpdateListener: DyteParticipantUpdateListener
    ) = this.controllerContainer.eventController
        .addParticipantUpdateListener(this, participantUpdateListener)

    /**
     * Remove a callback from listening to the participant's events.
     */
    fun removeParticipantUpdateListener(
        participantUpdateListener: DyteParticipantUpdateListener
    ) = this.controllerContainer.eventController
        .removeParticipantUpdateListener(this, participantUpdateListener)

    /**
     * Remove all callbacks from listening to the participant's events.
     */
    fun removeParticipantUpdateListeners() =
        this.controllerContainer.eventController.removeParticipantUpdateListeners(this)

    /**
     * Returns a VideoView that can be used to render the participant's video
     */
    val videoView: VideoView
        get() {
            // Fetched from the participant controller on every access and never stored on this
            // object.
            return this.controllerContainer.participantController.getVideoView(this)
        }

    /**
     * Returns a VideoView that can be used to render the participant's screenshare video
     */
    val screenShareVideoView: VideoView
        get() {
            return this.controllerContainer.participantController.getScreenShareView(this)
        }
}
