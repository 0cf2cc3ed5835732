package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteChatMessage

/**
 * New chat messages, and the whole message list after it changed.
 */
interface DyteChatEventsListener {
    fun onNewChatMessage(message: DyteChatMessage) {}
    fun onChatUpdates(messages: List<DyteChatMessage>) {}
}
