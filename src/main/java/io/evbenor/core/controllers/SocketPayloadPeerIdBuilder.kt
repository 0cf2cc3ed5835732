package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class SocketPayloadPeerIdBuilder(
    private val message: JsonObject,
    private val peerId: String
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(p1: JsonObjectBuilder) {
        // With no payload, the result holds only "peerId".
        message["payload"]?.let { payloadElement ->
            payloadElement.jsonObject.entries.forEach { entry ->
                p1.put(
                    entry.key,
                    entry.value
                )
            }
        }
        // Put after the copy, so it wins over a "peerId" already in the payload.
        p1.put("peerId", peerId)
    }
}
