/*
 * Keeps the participants waiting to be admitted in a mutable list exposed to callers. The list is
 * fed from the join payload, peer-joined events and waitlist-added events. The interface also
 * reacts to accepted, rejected and closed waitlist events. Host-side methods accept or reject one
 * participant, or accept all waiting requests at once.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

interface IWaitlistController {
    val waitlistedParticipants: MutableList<DyteMeetingParticipant>
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)
    fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant)
    fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant)
    fun acceptAllWaitingRequests()
    fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded)
    fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted)
    /**
     * This rejection handler takes the socket payload; the overload below takes a participant
     * object instead.
     */
    fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected)
    fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed)
    /**
     * This overload lets a rejection be handled for a participant already held, rather than from a
     * socket payload.
     */
    fun onWaitlistPeerRejected(dyteMeetingParticipant: DyteMeetingParticipant)
}
