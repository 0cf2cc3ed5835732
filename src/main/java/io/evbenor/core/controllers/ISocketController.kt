/*
 * Sends outbound meeting events over the socket in three ways. sendMessage returns a string,
 * sendMessageSyncGeneric suspends until a reply arrives, and sendMessageAsync returns nothing.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface ISocketController {
    fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): String

    /**
     * Suspends until a reply arrives.
     */
    suspend fun sendMessageSyncGeneric(payload: JsonObject): String
    /**
     * The payload here and in sendMessage is nullable.
     */
    fun sendMessageAsync(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?)
    fun disconnect()
}
