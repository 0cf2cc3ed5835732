package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

internal class PluginEventPeersBuilder(
    private val message: JsonObject,
    private val peers: List<WebSocketMeetingPeerUser>
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        message["payload"]?.let { payloadElement ->
            payloadElement.jsonObject.entries.forEach { entry ->
                builder.put(
                    entry.key,
                    entry.value
                )
            }
        }
        // Put last, so this replaces any "peers" key copied from the payload. Default-valued peer
        // fields are encoded too, so every peer carries all its fields.
        builder.put(
            "peers",
            Json(builderAction = EncodeDefaultsJsonConfig).encodeToJsonElement(peers)
        )
    }
}
