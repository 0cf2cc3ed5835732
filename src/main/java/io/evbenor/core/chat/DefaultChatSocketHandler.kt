package io.evbenor.core.chat

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ISocketController
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.socketservice.PlatformPayload
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import java.time.Instant
import kotlinx.coroutines.runBlocking
import socket.chat.ChatMessage
import socket.chat.SendChatMessageToRoomRequest

/**
 * Carries chat over one of two channels. A blank [chatSocketServerUrl] keeps chat on the room node
 * socket; any other value moves sending and receiving to the socket service. The history is read
 * from the room node in both cases.
 *
 * On the socket service a message travels as [SendChatMessageToRoomRequest] (payload_type 0 text,
 * 1 image, 2 file; payload = the message as JSON) and comes back to every peer of the room as a
 * [ChatMessage] whose chat_id, user_id, display_name and created_at the server fills in.
 */
internal class DefaultChatSocketHandler(
    private val chatSocketServerUrl: String,
    private val socketController: ISocketController,
    private val socketService: SocketService,
    @Suppress("UNUSED_PARAMETER") metaController: IMetaController,
    @Suppress("UNUSED_PARAMETER") platformUtilsProvider: IDytePlatformUtilsProvider,
    private val socketMessageResponseParser: ISocketMessageResponseParser,
) {
    private val usesSocketService: Boolean
        get() = chatSocketServerUrl.isNotBlank()

    /**
     * Subscribes to incoming messages of the socket service and hands each to [onMessage]. On the
     * room node, incoming messages arrive as socket events instead, so nothing is subscribed.
     */
    fun init(onMessage: (WebSocketChatMessage) -> Unit) {
        if (!usesSocketService) return
        socketService.subscribe(
            SocketServiceUtils.ChatEvent.CHAT_MESSAGE_RECEIVED.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, payload: PlatformPayload?) {
                    if (payload == null) return
                    try {
                        onMessage(fromChatMessage(ChatMessage.ADAPTER.decode(payload)))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    /**
     * Blocks until the channel has taken the message. The message reaches this client again as an
     * incoming message, as it does every other peer.
     */
    fun sendMessage(message: WebSocketChatMessage) {
        if (usesSocketService) {
            val request = SendChatMessageToRoomRequest(
                payload_type = payloadTypeOf(message.type),
                payload = BaseApiService.json.encodeToString(WebSocketChatMessage.serializer(), message),
            )
            runBlocking {
                socketService.send(
                    SocketServiceUtils.ChatEvent.SEND_CHAT_MESSAGE_TO_ROOM.id,
                    SendChatMessageToRoomRequest.ADAPTER.encode(request),
                )
            }
        } else {
            socketController.sendMessage(
                OutboundMeetingEventType.SEND_CHAT_MESSAGE,
                BaseApiService.json.encodeToJsonElement(WebSocketChatMessage.serializer(), message),
            )
        }
    }

    /**
     * Blocks until the room node answers with the chat history. An answer of any other kind gives
     * an empty list.
     */
    fun getChatMessages(): List<WebSocketChatMessage> {
        val response = socketController.sendMessage(OutboundMeetingEventType.GET_CHAT_MESSAGES, null)
        val payload = socketMessageResponseParser.parseResponse(response).payload
        return (payload as? WebSocketChatMessagesModel)?.messages ?: emptyList()
    }

    /**
     * The server's fields win over the ones inside the payload; a payload that is not a JSON
     * message is taken as plain text.
     */
    private fun fromChatMessage(chatMessage: ChatMessage): WebSocketChatMessage {
        val content = try {
            BaseApiService.json.decodeFromString(WebSocketChatMessage.serializer(), chatMessage.payload)
        } catch (e: Exception) {
            WebSocketChatMessage(type = TYPE_TEXT, message = chatMessage.payload)
        }
        return content.copy(
            id = chatMessage.chat_id.ifEmpty { content.id },
            userId = chatMessage.user_id.ifEmpty { content.userId },
            displayName = chatMessage.display_name.ifEmpty { content.displayName },
            type = content.type ?: typeOf(chatMessage.payload_type),
            time = if (chatMessage.created_at != 0L) {
                Instant.ofEpochMilli(chatMessage.created_at).toString()
            } else {
                content.time
            },
        )
    }

    private fun payloadTypeOf(type: String?): Int = when (type) {
        TYPE_IMAGE -> 1
        TYPE_FILE -> 2
        else -> 0
    }

    private fun typeOf(payloadType: Int): String = when (payloadType) {
        1 -> TYPE_IMAGE
        2 -> TYPE_FILE
        else -> TYPE_TEXT
    }

    companion object {
        const val TYPE_TEXT = "text"
        const val TYPE_IMAGE = "image"
        const val TYPE_FILE = "file"
    }
}
