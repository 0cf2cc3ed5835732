package io.evbenor.core.feat

import android.net.Uri
import io.evbenor.core.controllers.Controller

class DyteChat internal constructor(private val controller: Controller) {
    /**
     * Read once at construction, unlike the getter-based properties elsewhere, so if the chat
     * controller later swaps in a different list object this property keeps the old one.
     */
    val messages: List<DyteChatMessage> = controller.chatController.messages

    /**
     * Produces one map per message, in the same order as messages, using the shared encoder.
     */
    fun toMap(): List<Map<String, Any?>> {
        return this.messages.map { encodeDyteChatMessage(it) }
    }

    @Throws(Exception::class)
    fun sendTextMessage(message: String) = controller.chatController.sendMessage(message)

    /**
     * Sends a file message from the given file path. The [fileName] argument is ignored.
     *
     * This method will be removed in the next version of the SDK.
     */
    @Deprecated(
        "Sending a file message no longer needs fileName parameter." +
                " This method will be removed in next version of the SDK.",
        ReplaceWith("sendFileMessage(fileUri: Uri)")
    )
    /**
     * fileName is dropped, and only filePath reaches the chat controller. The image variant below
     * does the same.
     */
    @Throws(Exception::class)
    fun sendFileMessage(filePath: String, fileName: String) =
        controller.chatController.sendFileMessage(filePath)

    /**
     * Sends an image message from the given file path. The [fileName] argument is ignored.
     *
     * This method will be removed in the next version of the SDK.
     */
    @Deprecated(
        "Sending an image message no longer needs fileName parameter." +
                " This method will be removed in next version of the SDK.",
        ReplaceWith("sendImageMessage(imageUri: Uri)")
    )
    @Throws(Exception::class)
    fun sendImageMessage(filePath: String, fileName: String) =
        controller.chatController.sendImageMessage(filePath)

    /**
     * Sends an image message from the given [Uri].
     */
    fun sendImageMessage(imageUri: Uri) =
        controller.chatController.sendImageMessage(imageUri)

    /**
     * Sends an image message from an absolute file path.
     */
    fun sendImageMessage(imagePath: String) =
        controller.chatController.sendImageMessage(imagePath)

    /**
     * Sends a file message from the given [Uri].
     */
    fun sendFileMessage(fileUri: Uri) =
        controller.chatController.sendFileMessage(fileUri)

    /**
     * Sends a file message from an absolute file path.
     */
    fun sendFileMessage(filePath: String) =
        controller.chatController.sendFileMessage(filePath)
}
