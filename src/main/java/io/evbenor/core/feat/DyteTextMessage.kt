package io.evbenor.core.feat

/**
 * Only the SDK constructs these. type is always TEXT, and the text is in message.
 */
class DyteTextMessage internal constructor(
    user: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val message: String,
    time: String
) : DyteChatMessage(user, displayName, read, pluginId, DyteMessageType.TEXT, time)
