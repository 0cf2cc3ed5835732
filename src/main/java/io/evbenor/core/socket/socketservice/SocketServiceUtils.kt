package io.evbenor.core.socket.socketservice

/**
 * Event ids of the socket service. Every id is unique across all the groups below, since the
 * server tells events apart by the id alone.
 */
object SocketServiceUtils {
    enum class RoomEvent(val id: Int) {
        /** Request: socket.room.JoinRoomRequest. */
        JOIN_ROOM(1),
    }

    enum class ChatEvent(val id: Int) {
        /** Request: socket.chat.SendChatMessageToRoomRequest. */
        SEND_CHAT_MESSAGE_TO_ROOM(101),

        /** Pushed by the server: socket.chat.ChatMessage. */
        CHAT_MESSAGE_RECEIVED(102),
    }

    enum class LiveStreamEvent(val id: Int) {
        /** Pushed by the server when the live stream state changes. */
        STATE_UPDATED(203),
    }
}
