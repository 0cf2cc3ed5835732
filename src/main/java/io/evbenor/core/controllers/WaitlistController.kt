/*
 * Tracks peers held in the meeting's waiting room and relays host decisions about them. Socket
 * callbacks (room joined, peer added, peer closed, peer joined) keep waitlistedParticipants in
 * step and raise events through the event controller. acceptWaitlistedRequest and
 * rejectWaitlistedRequest send the decision to the server by peer id. The local user's own outcome
 * also lands here: status is set on self, events fire, and only acceptance goes on to join the
 * room.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class WaitlistController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IWaitlistController {

    /**
     * Shared mutable list filled by handleWaitlistedPeer and pruned by onPeerJoined,
     * onWaitlistPeerClosed and the reject paths, which match entries by id or by object.
     */
    override val waitlistedParticipants: ArrayList<DyteMeetingParticipant> = arrayListOf()

    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Users who cannot accept requests ignore the join snapshot, so their list stays empty.
        if (!controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) return
        // The peer id is reused as both id and peerId. requireNotNull throws if a peer lacks an id
        // or name, which skips the peers after it.
        webSocketJoinRoomModel.waitlistedPeers?.forEach { handleWaitlistedPeer(DyteParticipant(requireNotNull(it.id),requireNotNull(it.id),requireNotNull(it.name),null,false,null,ParticipantFlags(false, false),controllerContainer = controllerContainer)) }
    }

    override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        // A joining peer that was never waitlisted is ignored; a match has been admitted and
        // leaves the list.
        val waitlistedPeer = waitlistedParticipants.find { it.id == meetingPeerUser.id } ?: return
        waitlistedParticipants.remove(waitlistedPeer)
    }

    override fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        handleWaitlistedPeer(
            DyteParticipant(
                id = webSocketWaitlistPeerAdded.id,
                peerId = webSocketWaitlistPeerAdded.id,
                name = webSocketWaitlistPeerAdded.name,
                picture = null,
                isPinned = false,
                customParticipantId = null,
                flags = ParticipantFlags(false, false),
                controllerContainer = controllerContainer,
            )
        )
    }

    /**
     * Snapshot and live additions both end here. There is no duplicate check, so a repeated id
     * gives two entries.
     */
    private fun handleWaitlistedPeer(participant: DyteMeetingParticipant) {
        waitlistedParticipants.add(participant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerJoined(participant))
    }

    /**
     * Status is set before the events fire so listeners read ACCEPTED; the room is joined only
     * after that.
     */
    override fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        controllerContainer.selfController.self._waitListStatus = WaitListStatus.ACCEPTED
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerAccepted(
            controllerContainer.selfController.self))
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(
            WaitListStatus.ACCEPTED))
        controllerContainer.roomNodeController.joinRoom()
    }

    override fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        controllerContainer.selfController.self._waitListStatus = WaitListStatus.REJECTED
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerRejected(
            controllerContainer.selfController.self))
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(
            WaitListStatus.REJECTED))
    }

    /**
     * Removes by object equality and emits the rejection event even when the participant was not
     * in the list.
     */
    override fun onWaitlistPeerRejected(dyteMeetingParticipant: DyteMeetingParticipant) {
        waitlistedParticipants.remove(dyteMeetingParticipant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerRejected(
            dyteMeetingParticipant))
    }

    override fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        // An unknown id does nothing and emits no event.
        waitlistedParticipants.find { it.id == webSocketWaitlistPeerClosed.id }?.let {
            waitlistedParticipants.remove(it)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerClosed(it))
        }
    }

    override fun acceptAllWaitingRequests() {
        if (!controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) throw UnsupportedOperationException(
            "not permitted to accept all waitlisted request")
        // Iterates the participant controller's waitlisted collection, not waitlistedParticipants.
        // Each call repeats the permission check and sends its own message.
        controllerContainer.participantController.meetingRoomParticipants.waitlisted.forEach {
            acceptWaitlistedRequest(it)
        }
    }

    override fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant) {
        if (!controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) throw UnsupportedOperationException(
            "not permitted to accept waitlisted request")
        // Payload is a one-field object, e.g. {"id":"p1"} for id p1.
        JsonObject(hashMapOf<String, JsonElement>().apply {
            put("id", JsonPrimitive(dyteMeetingParticipant.id))
        }).let {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.ACCEPT_WAITLIST_REQUEST,
                it)
        }
        // The entry stays listed here; onPeerJoined drops it once that id joins.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerAccepted(dyteMeetingParticipant))
    }

    override fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant) {
        if (!controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) throw UnsupportedOperationException(
            "not permitted to reject waitlisted request")
        JsonObject(hashMapOf<String, JsonElement>().apply {
            put("id", JsonPrimitive(dyteMeetingParticipant.id))
        }).let {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.REJECT_WAITLIST_REQUEST,
                it)
        }
        // Unlike accept, reject removes the entry locally right after sending.
        waitlistedParticipants.remove(dyteMeetingParticipant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerRejected(dyteMeetingParticipant))
    }
}
