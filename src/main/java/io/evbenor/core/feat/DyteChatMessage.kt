/*
 * Holds the fields shared by every chat message; subclasses add type-specific content.
 */
package io.evbenor.core.feat

open class DyteChatMessage(
    val user: DyteMeetingParticipant,
    val displayName: String,
    val read: Boolean,
    val pluginId: String?,
    val type: DyteMessageType,
    val time: String
)
