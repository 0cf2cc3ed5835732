/*
 * Gives every message type the room node can send a constant, tied to the exact "type" string that
 * message carries on the wire, so an incoming message is identified by matching that string. The
 * pushed events come first and the ack replies last. No two constants share a string, and each
 * string is its constant's name in lower case. Because [type] is stored apart from the name,
 * renaming a constant leaves the wire string unchanged, while editing a string changes what gets
 * matched.
 */
package io.evbenor.core.socket.events

/**
 * Messages the room node sends to the client, either pushed on "event://server-simple-message"
 * or as the ack of a request. [type] is the "type" string on the wire.
 */
enum class InboundMeetingEventType(val type: String) {
    /**
     * A string must equal the server's byte for byte, case included; otherwise messages of that
     * type match no constant.
     */
    WEB_SOCKET_PEER_JOINED("web_socket_peer_joined"),
    WEB_SOCKET_PEER_LEFT("web_socket_peer_left"),
    WEB_SOCKET_WAITLIST_PEER_ADDED("web_socket_waitlist_peer_added"),
    WEB_SOCKET_WAITLIST_PEER_ACCEPTED("web_socket_waitlist_peer_accepted"),
    WEB_SOCKET_WAITLIST_PEER_REJECTED("web_socket_waitlist_peer_rejected"),
    WEB_SOCKET_WAITLIST_PEER_CLOSED("web_socket_waitlist_peer_closed"),
    WEB_SOCKET_SELECTED_PEERS("web_socket_selected_peers"),
    WEB_SOCKET_NEW_CONSUMER("web_socket_new_consumer"),
    WEB_SOCKET_RESUME_CONSUMER("web_socket_resume_consumer"),
    WEB_SOCKET_CLOSE_CONSUMER("web_socket_close_consumer"),
    WEB_SOCKET_PAUSE_CONSUMER("web_socket_pause_consumer"),
    WEB_SOCKET_PRODUCER_CONNECT("web_socket_producer_connect"),
    WEB_SOCKET_CONNECT_TRANSPORT("web_socket_connect_transport"),
    WEB_SOCKET_PEER_MUTED("web_socket_peer_muted"),
    /**
     * This string joins "un" straight onto "muted", with no underscore; the outbound
     * un_mute_self_audio puts one in, so neither spelling can be copied from the other.
     */
    WEB_SOCKET_PEER_UNMUTED("web_socket_peer_unmuted"),
    WEB_SOCKET_PRODUCER_CLOSED("web_socket_producer_closed"),
    WEB_SOCKET_ON_CHAT_MESSAGE("web_socket_on_chat_message"),
    WEB_SOCKET_ON_CHAT_MESSAGES("web_socket_on_chat_messages"),
    WEB_SOCKET_ON_POLLS("web_socket_on_polls"),
    WEB_SOCKET_ON_POLL("web_socket_on_poll"),
    WEB_SOCKET_MUTE_ALL_VIDEO("web_socket_mute_all_video"),
    WEB_SOCKET_MUTE_ALL_AUDIO("web_socket_mute_all_audio"),
    WEB_SOCKET_ACTIVE_SPEAKER("web_socket_active_speaker"),
    WEB_SOCKET_NO_ACTIVE_SPEAKER("web_socket_no_active_speaker"),
    WEB_SOCKET_PEER_PINNED("web_socket_peer_pinned"),
    WEB_SOCKET_RECORDING_STARTED("web_socket_recording_started"),
    WEB_SOCKET_RECORDING_STOPPED("web_socket_recording_stopped"),
    WEB_SOCKET_KICKED("web_socket_kicked"),
    WEB_SOCKET_DISABLE_AUDIO("web_socket_disable_audio"),
    WEB_SOCKET_DISABLE_VIDEO("web_socket_disable_video"),
    WEB_SOCKET_PLUGIN_ENABLED("web_socket_plugin_enabled"),
    WEB_SOCKET_PLUGIN_DISABLED("web_socket_plugin_disabled"),
    WEB_SOCKET_PLUGIN_DATA("web_socket_plugin_data"),
    WEB_SOCKET_PLUGIN_EVENT("web_socket_plugin_event"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED("web_socket_request_to_join_stage_accepted"),
    WEB_SOCKET_PEER_ADDED_TO_STAGE("web_socket_peer_added_to_stage"),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE("web_socket_peer_rejected_to_join_stage"),
    WEB_SOCKET_STOPPED_PRESENTING("web_socket_stopped_presenting"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED("web_socket_request_to_join_stage_peer_added"),

    // Ack replies to requests.
    WEB_SOCKET_ACK("web_socket_ack"),
    /**
     * Ordinals follow declaration order, so inserting a constant above here shifts the ordinal of
     * every later entry, though each [type] string stays the same.
     */
    WEB_SOCKET_ROOM_STATE("web_socket_room_state"),
    WEB_SOCKET_ROUTER_CAPABILITIES("web_socket_router_capabilities"),
    WEB_SOCKET_JOIN_ROOM("web_socket_join_room"),
    WEB_SOCKET_TRANSPORT_CREATED("web_socket_transport_created");
}
