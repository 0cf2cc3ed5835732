/*
 * Builder callback that copies each field of the message's payload object into the JSON being
 * built, then adds pluginInitiatorPeerId set to the enabling peer's id.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class PluginsControllerWebViewPayloadLambda(
    private val message: JsonObject,
    private val enablerPeerId: String
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        // Without a payload key only the initiator id is added; a payload that is not an object
        // makes jsonObject throw.
        message["payload"]?.let {
            for (entry in it.jsonObject.entries) {
                builder.put(entry.key, entry.value)
            }
        }
        // Written last, so it replaces a payload field of the same name.
        builder.put(
            "pluginInitiatorPeerId",
            enablerPeerId
        )
    }
}
