/*
 * Drives webinar stage presenting over the socket. The local user asks for the stage with
 * joinStage, hears of an invitation through onRequestedToPresent, and answers with
 * acceptRequestToPresent or rejectRequestToPresent, which set isPresenting and send START or
 * STOP_PRESENTING. On the host side, requestsToPresent gathers pending requests and drops them
 * when a peer is added to or rejected from the stage.
 */
package io.evbenor.core.controllers

import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

class WebinarController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IWebinarController {

    /**
     * Becomes true only in acceptRequestToPresent. leaveStage does not clear it;
     * onStoppedPresenting or rejectRequestToPresent do.
     */
    override var isPresenting = false
        private set
    /**
     * Pending requests from other peers, matched by id; only the accept-all and reject-all methods
     * read it.
     */
    private var requestsToPresent: ArrayList<RequestToPresentParticipant> = arrayListOf()
    override fun joinStage() {
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REQUEST_TO_JOIN_STAGE,
            JsonPrimitive("REQUEST_TO_PRESENT"),
        )
    }

    override fun leaveStage() {
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.STOP_PRESENTING,
            null,
        )
    }

    override fun onRequestedToPresent(requestType: String) {
        if (requestType == "REQUEST_TO_PRESENT") {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarPresentRequest)
        }
    }

    override fun acceptRequestToPresent() {
        isPresenting = true
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.START_PRESENTING,
            null,
        )
        // If sfuUtils is not IDyteMediaSoupUtils, as? yields null and the pair falls back to
        // (null, null), so the video track is set to null.
        val selfTracks =
            (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.selfTrack
                ?: Pair(null, null)
        // The pair's second element is taken as the video track, then video and audio are disabled
        // on self.
        with(controllerContainer.selfController.self) {
            this._videoTrack = selfTracks.second
            disableVideo()
            disableAudio()
        }
    }

    override fun rejectRequestToPresent() {
        isPresenting = false
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.STOP_PRESENTING,
            null,
        )
    }

    override fun onPeerAddedToStage(peerId: String) {
        // Removes every request with that id, so duplicates clear together.
        requestsToPresent.removeAll { it.id == peerId }
        if (peerId == controllerContainer.selfController.self.id) {
        }
    }

    override fun onPeerRejectedToStage(peerId: String) {
        requestsToPresent.removeAll { it.id == peerId }
    }

    override fun onStoppedPresenting() {
        isPresenting = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarStoppedPresenting)
    }

    override fun onRequestToPresentPeerAdded(requestToPresentParticipant: RequestToPresentParticipant) {
        requestsToPresent.add(requestToPresentParticipant)
    }

    /**
     * Wraps one id in an array, e.g. [{"id":"p1"}], the same shape acceptAllRequest builds.
     */
    override fun acceptRequest(id: String) {
        buildJsonArray {
            addJsonObject {
                put("id", JsonPrimitive(id))
            }
        }.let {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
                it,
            )
        }
    }

    override fun acceptAllRequest() {
        // All pending ids go in one message, and an empty array is still sent when none are
        // pending.
        buildJsonArray {
            requestsToPresent.forEach {
                addJsonObject {
                    put("id", JsonPrimitive(it.id))
                }
            }
        }.let {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
                it,
            )
        }
    }

    /**
     * Rejection sends a bare object, not an array.
     */
    override fun rejectRequest(id: String) {
        buildJsonObject {
            put("id", JsonPrimitive(id))
        }.let {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
                it,
            )
        }
    }

    override fun rejectAllRequest() {
        // Sends one message per pending request and none for an empty list; onPeerRejectedToStage
        // prunes the entries.
        requestsToPresent.forEach {
            buildJsonObject {
                put("id", JsonPrimitive(it.id))
            }.let {
                controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
                    it,
                )
            }
        }
    }
}
