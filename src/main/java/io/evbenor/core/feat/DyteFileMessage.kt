/*
 * A chat message carrying a file's name, link and size, with its type fixed to FILE.
 */
package io.evbenor.core.feat

class DyteFileMessage internal constructor(
    user: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    val link: String,
    val size: Long
) : DyteChatMessage(user, displayName, read, pluginId, DyteMessageType.FILE, time)
