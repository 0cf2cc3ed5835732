/*
 * Copies the message's "payload" entries into a JSON object builder, then adds the initiator's
 * user id.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class PayloadWithInitiatorBuilder(
    private val message: JsonObject,
    private val enabledBy: String
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // A missing payload adds nothing, and a non-object payload makes jsonObject throw.
        message["payload"]?.let { payloadElement ->
            payloadElement.jsonObject.entries.forEach { entry ->
                builder.put(
                    entry.key,
                    entry.value
                )
            }
        }
        // Set last, so it replaces any payload key of the same name.
        builder.put("pluginInitiatorUserId", enabledBy)
    }
}
