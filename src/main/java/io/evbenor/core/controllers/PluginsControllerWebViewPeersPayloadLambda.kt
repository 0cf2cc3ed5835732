/*
 * Builder callback that assembles the payload for a plugin web view: it copies the message's
 * payload fields, then adds the room name, display title and UUID from the room state, the
 * enabling peer and user, the encoded peer list, and the local participant's id as currentPeer.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class PluginsControllerWebViewPeersPayloadLambda(
    private val message: JsonObject,
    private val roomState: RoomState,
    private val enablerPeerId: String,
    private val enabledBy: String,
    private val peers: List<WebSocketMeetingPeerUser>,
    private val controller: PluginsController
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        // Payload fields go in first, so any key added below replaces a payload field of the same
        // name.
        message["payload"]?.let {
            for (entry in it.jsonObject.entries) {
                builder.put(entry.key, entry.value)
            }
        }
        builder.put("roomName", roomState.roomName)
        builder.put(
            "pluginInitiatorPeerId",
            enablerPeerId
        )
        builder.put("pluginInitiatorUserId", enabledBy)
        // A separate Json instance with encodeDefaults on, so peer properties left at their
        // default values are still written.
        builder.put("peers", Json {
            encodeDefaults = true
        }.encodeToJsonElement(peers))
        builder.put("displayTitle", roomState.displayTitle)
        builder.put("roomUUID", roomState.roomUUID)
        // Read from selfController when the builder runs.
        builder.put("currentPeer", controller.controllerContainer.selfController.self.id)
    }
}
