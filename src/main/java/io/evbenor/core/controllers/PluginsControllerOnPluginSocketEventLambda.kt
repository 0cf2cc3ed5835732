/*
 * Forwards a plugin socket event to the plugin it names: it reads the plugin id from the payload,
 * wraps the payload with the given type and hands it to submitEventToPlugin.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class PluginsControllerOnPluginSocketEventLambda(
    private val payload: WebSocketPluginEvent,
    private val controller: PluginsController,
    private val type: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A missing id key ends the call; an id that is not a primitive makes jsonPrimitive throw.
        val pluginId = payload.payload["id"]?.jsonPrimitive?.content ?: return
        // With type "x" the result is {"type":"x","payload":{...}}, where the inner object is the
        // whole payload, id included.
        val eventMessage = buildJsonObject {
            put("type", type)
            put("payload", payload.payload)
        }

        controller.submitEventToPlugin(
            pluginId,
            eventMessage
        )
    }
}
