/*
 * Flattens a chat message into a string-keyed map: six common entries for every message, plus
 * extra entries picked by its concrete class.
 */
@file:JvmName("DyteChatMessageKt")

package io.evbenor.core.feat

fun encodeDyteChatMessage(message: DyteChatMessage): Map<String, Any?> {
    val chatMessageMap = HashMap<String, Any?>()
    chatMessageMap["displayName"] = message.displayName
    chatMessageMap["type"] = message.type.name
    chatMessageMap["read"] = message.read
    chatMessageMap["user"] = message.user.toMap()
    chatMessageMap["pluginId"] = message.pluginId
    chatMessageMap["time"] = message.time
    // Only these three classes add keys, so any other subclass keeps just the six base entries;
    // type is stored as the enum name, for example "FILE".
    when (message) {
        is DyteFileMessage -> {
            chatMessageMap["name"] = message.name
            chatMessageMap["link"] = message.link
            chatMessageMap["size"] = message.size
        }
        is DyteTextMessage -> {
            chatMessageMap["message"] = message.message
        }
        is DyteImageMessage -> {
            chatMessageMap["link"] = message.link
        }
    }
    return chatMessageMap
}
