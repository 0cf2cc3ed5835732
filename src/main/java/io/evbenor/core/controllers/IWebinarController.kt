/*
 * Handles webinar stage presence: joining and leaving the stage, a speaker's answer to a request
 * to present, a host's handling of pending requests one at a time or all at once, and stage added
 * or rejected events.
 */
package io.evbenor.core.controllers

interface IWebinarController {
    val isPresenting: Boolean
    fun joinStage()
    fun leaveStage()
    fun onRequestedToPresent(requestType: String)

    // For speaker
    fun acceptRequestToPresent()
    fun rejectRequestToPresent()

    // For host
    fun onRequestToPresentPeerAdded(requestToPresentParticipant: RequestToPresentParticipant)
    fun acceptRequest(id: String)
    fun acceptAllRequest()
    fun rejectRequest(id: String)
    fun rejectAllRequest()
    fun onStoppedPresenting()

    // Added in Stage
    fun onPeerAddedToStage(peerId: String)
    fun onPeerRejectedToStage(peerId: String)
}
