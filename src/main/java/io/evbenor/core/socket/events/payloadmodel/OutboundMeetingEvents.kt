package io.evbenor.core.socket.events.payloadmodel

/**
 * Event names the client emits to the room node.
 */
enum class OutboundMeetingEvents(val eventName: String) {
    /**
     * Carries one string, {"type": ..., "payload": ...}, and expects an ack with the reply.
     */
    SEND_MESSAGE("event://client-simple-message"),
}
