/*
 * A chat message carrying an image link, with its type fixed to IMAGE.
 */
package io.evbenor.core.feat

class DyteImageMessage internal constructor(
    user: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val link: String,
    time: String
) : DyteChatMessage(user, displayName, read, pluginId, DyteMessageType.IMAGE, time)
