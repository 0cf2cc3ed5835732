package io.evbenor.core.controllers

import android.net.Uri
import io.evbenor.core.chat.DefaultChatSocketHandler
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Keeps the meeting's chat in one list object that only grows, and sends text, images and files
 * through the chat socket handler. A sent message is added when it comes back from the server,
 * like the messages of every other peer.
 */
internal class ChatController(
    controllerContainer: IControllerContainer,
    private val chatSocketHandler: DefaultChatSocketHandler,
    private val presignedUrlApiService: PresignedUrlApiService,
) : BaseController(controllerContainer), IChatController {

    private val _messages = CopyOnWriteArrayList<DyteChatMessage>()

    /**
     * Ids of the messages already in the list, so history and live messages are not added twice.
     */
    private val messageIds = HashSet<String>()
    private val lock = Any()

    override val messages: List<DyteChatMessage>
        get() = _messages

    override fun init() {
        chatSocketHandler.init { handleNewChatMessage(it) }
    }

    /**
     * Throws IllegalArgumentException for a blank message and UnsupportedOperationException without
     * the permission to send text. The message is sent later on serialScope.
     */
    override fun sendMessage(message: String) {
        if (message.isBlank()) throw IllegalArgumentException("message can not be empty")
        if (!controllerContainer.presetController.permissions.chat.canSendText) throw UnsupportedOperationException("not allowed to send text messages")
        send(WebSocketChatMessage(type = DefaultChatSocketHandler.TYPE_TEXT, message = message))
    }

    override fun sendImageMessage(imageUri: Uri) {
        sendImageMessage(fileOf(imageUri))
    }

    override fun sendImageMessage(imagePath: String) {
        sendImageMessage(File(imagePath))
    }

    override fun sendFileMessage(fileUri: Uri) {
        sendFileMessage(fileOf(fileUri))
    }

    override fun sendFileMessage(filePath: String) {
        sendFileMessage(File(filePath))
    }

    override fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel) {
        dyteChatMessages.messages?.forEach { addMessage(it) }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnChatUpdates(_messages.toList()))
    }

    override fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage) {
        val message = addMessage(dyteChatMessage) ?: return
        controllerContainer.eventController.triggerEvent(DyteEventType.OnNewChatMessage(message))
        controllerContainer.eventController.triggerEvent(DyteEventType.OnChatUpdates(_messages.toList()))
    }

    /**
     * Fetches the history on serialScope and waits for it. A failure is logged and leaves the list
     * as it is.
     */
    override suspend fun loadChatMessages() {
        try {
            val history = serialScope.async { chatSocketHandler.getChatMessages() }.await()
            handleChatMessages(WebSocketChatMessagesModel(history))
        } catch (e: Exception) {
            controllerContainer.loggerController.traceError("loading chat messages failed ${e.message}")
        }
    }

    private fun sendImageMessage(file: File) {
        upload(file, "image") { link, _ -> WebSocketChatMessage(type = DefaultChatSocketHandler.TYPE_IMAGE, link = link) }
    }

    private fun sendFileMessage(file: File) {
        upload(file, "file") { link, size ->
            WebSocketChatMessage(type = DefaultChatSocketHandler.TYPE_FILE, link = link, name = file.name, size = size)
        }
    }

    /**
     * Throws UnsupportedOperationException without the permission to send files. Reads [file] now;
     * uploads it and sends the message [toMessage] builds from the link and the size later on
     * serialScope.
     */
    private fun upload(file: File, kind: String, toMessage: (link: String, size: Long) -> WebSocketChatMessage) {
        if (!controllerContainer.presetController.permissions.chat.canSendFiles) throw UnsupportedOperationException("not allowed to send ${kind}s")
        val bytes = file.readBytes()
        serialScope.launch {
            try {
                val link = presignedUrlApiService.uploadFile(file.name, bytes, controllerContainer.metaController.authToken)
                sendNow(toMessage(link, bytes.size.toLong()))
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("sending $kind failed ${e.message}")
            }
        }
    }

    private fun send(message: WebSocketChatMessage) {
        serialScope.launch {
            try {
                sendNow(message)
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("sending chat message failed ${e.message}")
            }
        }
    }

    /**
     * Adds the sender's identity and blocks until the handler has sent the message.
     */
    private fun sendNow(message: WebSocketChatMessage) {
        val self = controllerContainer.selfController.self
        chatSocketHandler.sendMessage(message.copy(userId = self.userId, displayName = self.name))
    }

    /**
     * Only the path of the Uri is read, so it must name a file of this device.
     */
    private fun fileOf(uri: Uri): File = File(requireNotNull(uri.path) { "uri has no path: $uri" })

    /**
     * Returns the added message, or null when a message with the same id is already in the list.
     */
    private fun addMessage(webSocketChatMessage: WebSocketChatMessage): DyteChatMessage? {
        synchronized(lock) {
            val id = webSocketChatMessage.id
            if (id != null && !messageIds.add(id)) return null
            val message = toChatMessage(webSocketChatMessage)
            _messages.add(message)
            return message
        }
    }

    private fun toChatMessage(webSocketChatMessage: WebSocketChatMessage): DyteChatMessage {
        val user = senderOf(webSocketChatMessage)
        val displayName = webSocketChatMessage.displayName ?: user.name
        val time = webSocketChatMessage.time ?: ""
        val pluginId = webSocketChatMessage.pluginId
        return when (webSocketChatMessage.type) {
            DefaultChatSocketHandler.TYPE_IMAGE -> DyteImageMessage(
                user, displayName, false, pluginId, webSocketChatMessage.link ?: "", time
            )
            DefaultChatSocketHandler.TYPE_FILE -> DyteFileMessage(
                user,
                displayName,
                false,
                pluginId,
                webSocketChatMessage.name ?: "",
                time,
                webSocketChatMessage.link ?: "",
                webSocketChatMessage.size ?: 0L,
            )
            else -> DyteTextMessage(
                user, displayName, false, pluginId, webSocketChatMessage.message ?: "", time
            )
        }
    }

    /**
     * The local participant when the sender id names it, otherwise a participant built from the
     * message's sender fields.
     */
    private fun senderOf(webSocketChatMessage: WebSocketChatMessage): DyteMeetingParticipant {
        val userId = webSocketChatMessage.userId ?: ""
        val self = controllerContainer.selfController.self
        if (userId.isNotEmpty() && (userId == self.userId || userId == self.id)) return self
        return DyteParticipant(
            id = userId,
            peerId = userId,
            name = webSocketChatMessage.displayName ?: "",
            picture = null,
            isPinned = false,
            customParticipantId = null,
            flags = ParticipantFlags(false, false),
            controllerContainer = controllerContainer,
        )
    }
}
