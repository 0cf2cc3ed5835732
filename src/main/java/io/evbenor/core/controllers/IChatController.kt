/*
 * Declares chat: a readable message list, sending text, images or files by Uri or by path string,
 * taking in socket chat payloads, and a suspending loadChatMessages.
 */
package io.evbenor.core.controllers

import android.net.Uri
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel

interface IChatController {
    fun sendMessage(message: String)

    val messages: List<DyteChatMessage>

    fun sendImageMessage(imageUri: Uri)

    fun sendImageMessage(imagePath: String)

    fun sendFileMessage(fileUri: Uri)

    fun sendFileMessage(filePath: String)

    /**
     * One handler takes a batch model and the other a single message.
     */
    fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel)

    fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage)

    suspend fun loadChatMessages()
}
