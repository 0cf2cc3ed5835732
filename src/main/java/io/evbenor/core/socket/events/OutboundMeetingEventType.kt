/*
 * Gives every request the client can send the room node a constant, tied to its exact wire "type"
 * string. No two constants share a string, and each string is the constant's name in lower case,
 * so renaming a constant leaves what goes on the wire unchanged.
 */
package io.evbenor.core.socket.events

/**
 * Requests the client sends to the room node. [type] is the "type" string on the wire.
 */
enum class OutboundMeetingEventType(val type: String) {
    ACCEPT_PRESENTING_REQUEST("accept_presenting_request"),
    ACCEPT_WAITLIST_REQUEST("accept_waitlist_request"),
    ADD_ROOM_PLUGIN("add_room_plugin"),
    CONNECT_WEB_RTC_TRANSPORT("connect_web_rtc_transport"),
    CREATE_WEB_RTC_TRANSPORT("create_web_rtc_transport"),
    GET_ROOM_STATE("get_room_state"),
    GET_ROUTER_RTP_CAPABILITIES("get_router_rtp_capabilities"),
    JOIN_ROOM("join_room"),
    KICK_ALL("kick_all"),
    KICK_PEER("kick_peer"),
    MUTE_ALL_AUDIO("mute_all_audio"),
    MUTE_ALL_VIDEO("mute_all_video"),
    MUTE_PEER_AUDIO("mute_peer_audio"),
    MUTE_PEER_VIDEO("mute_peer_video"),
    MUTE_SELF_AUDIO("mute_self_audio"),
    /**
     * Unlike the inbound "web_socket_peer_unmuted", this string keeps an underscore after "un", so
     * it must be written exactly as shown.
     */
    UN_MUTE_SELF_AUDIO("un_mute_self_audio"),
    MUTE_VIDEO("mute_video"),
    PIN_PARTICIPANT("pin_participant"),
    PRODUCE("produce"),
    REJECT_PRESENTING_REQUEST("reject_presenting_request"),
    REJECT_WAITLIST_REQUEST("reject_waitlist_request"),
    REMOVE_ROOM_PLUGIN("remove_room_plugin"),
    REQUEST_TO_JOIN_STAGE("request_to_join_stage"),
    START_PRESENTING("start_presenting"),
    STOP_PRESENTING("stop_presenting"),
    SEND_CHAT_MESSAGE("send_chat_message"),
    GET_CHAT_MESSAGES("get_chat_messages"),
    NEW_POLL("new_poll"),
    VOTE_POLL("vote_poll"),
    GET_POLLS("get_polls");
}
