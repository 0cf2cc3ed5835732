/*
 * Copies the message's "payload" entries into a JSON object builder, then adds the given peer id.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class SocketPayloadPeerIdBuilder(
    private val message: JsonObject,
    private val peerId: String
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // With no "payload" key, only peerId is written.
        message["payload"]?.let { payloadElement ->
            payloadElement.jsonObject.entries.forEach { entry ->
                builder.put(
                    entry.key,
                    entry.value
                )
            }
        }
        // Written after the copy, so it overrides any "peerId" from the payload.
        builder.put("peerId", peerId)
    }
}
