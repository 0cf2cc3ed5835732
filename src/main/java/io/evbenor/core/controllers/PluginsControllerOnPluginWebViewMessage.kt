/*
 * Answers messages that a plugin's web view posts, choosing a branch by the message's "type"
 * string. Some types are relayed to the socket as they are, and the parsed reply is handed
 * straight back to the plugin. Others fetch the room state with GET_ROOM_STATE, find this plugin's
 * entry by pluginId and often the peer who enabled it, then reply with a built event. Every reply
 * goes through submitEventToPlugin with the same pluginId. Unknown types and "pluginEventToParent"
 * get no reply.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal suspend fun PluginsController.onPluginWebViewMessage(message: JsonObject, pluginId: String) {
    // A message without a "type" key is dropped silently, while a non-primitive "type" makes
    // jsonPrimitive throw.
    val type = message["type"]?.jsonPrimitive?.content ?: return
    when (type) {
        // Forwarded to the socket as is; the reply goes back to the plugin.
        "storePluginData",
        "getPluginData",
        "enablePluginForAll",
        "enablePluginForUser",
        "disablePluginForUser",
        "pluginEvent",
        "chatMessage" -> {
            val response = controllerContainer.socketController.sendMessageSyncGeneric(message)
            val jsonResponse = Json { ignoreUnknownKeys = true }.parseToJsonElement(response)
            // The socket reply must be a JSON object, or jsonObject throws before anything reaches
            // the plugin.
            submitEventToPlugin(pluginId, jsonResponse.jsonObject)
        }
        "pluginEventToParent" -> {
        }
        "getPluginInitiatorId" -> {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null).let {
                // The cast throws if the parsed payload is not a WebSocketRoomStateModel, and also
                // if it is null.
                val response = controllerContainer.socketMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel
                val roomState = response.roomState
                val peers = roomState?.peers ?: listOf()
                // A reply is sent only when all of these hold: the plugin is listed, it has
                // enabledBy, and some peer's userId equals it. For example, enabledBy "u1" with
                // peers [{id "p7", userId "u1"}] answers with "p7". Otherwise the plugin waits
                // with no answer.
                roomState?.plugins?.firstOrNull {
                    it.id == pluginId
                }?.enabledBy?.let { enabledBy ->
                    peers.firstOrNull { peer -> peer.userId == enabledBy }?.id?.let {
                        submitEventToPlugin(
                            pluginId,
                            buildJsonObject {
                                put("type", "websocket/get-plugin-initiator-peer-id")
                                putJsonObject(
                                    "payload",
                                    PluginsControllerWebViewPayloadLambda(message, it)
                                )
                            }
                        )
                    }
                }
            }
        }
        "getPluginInitiatorUserId" -> {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null).let {
                val response = controllerContainer.socketMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel
                val roomState = response.roomState
                // Unlike the peer-id branch, this needs no peer lookup, so the enabler's user id
                // is sent even when that user has no peer in the room.
                roomState?.plugins?.firstOrNull {
                    it.id == pluginId
                }?.enabledBy?.let {
                    submitEventToPlugin(pluginId, buildJsonObject {
                        put("type", "websocket/get-plugin-initiator-user-id")
                        putJsonObject("payload", PayloadWithInitiatorBuilder(message, it))
                    })
                }
            }
        }
        "getJoinedPeers" -> {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null).let {
                val response = controllerContainer.socketMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel
                // Here a missing room state throws a NullPointerException, while the other
                // room-state branches just send nothing.
                val roomState = response.roomState!!
                val peers = roomState.peers ?: listOf()
                val pluginEvent = buildJsonObject {
                    put("type", "websocket/get-joined-peers")
                    putJsonObject("payload", PluginEventPeersBuilder(message, peers))
                }
                submitEventToPlugin(pluginId, pluginEvent)
            }
        }
        "getPeerInfo" -> {
            // Falls back to the local peer when the message names no peerId.
            val peerIdFromMessage = message["payload"]?.jsonObject?.get("peerId")?.jsonPrimitive?.content
            // With no payload or no peerId in it, the request falls back to the local peer's id.
            val peerId = peerIdFromMessage ?: controllerContainer.selfController.self.id

            // The outgoing socket message keeps the plugin's original "type" and replaces the
            // payload with one built around the resolved peerId.
            val socketMessage = buildJsonObject {
                put("type", type)
                putJsonObject("payload", SocketPayloadPeerIdBuilder(message, peerId))
            }

            val serverResponse = controllerContainer.socketController.sendMessageSyncGeneric(socketMessage)
            val jsonResponse = Json { ignoreUnknownKeys = true }.parseToJsonElement(serverResponse)
            submitEventToPlugin(pluginId, jsonResponse.jsonObject)
        }
        "getRoomState" -> {
            controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null).let {
                val response = controllerContainer.socketMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel
                val roomState = response.roomState
                val peers = roomState?.peers ?: listOf()
                // The room state reply follows the same lookup chain, so it is also withheld when
                // the enabler is not a current peer.
                roomState?.plugins?.firstOrNull {
                    it.id == pluginId
                }?.enabledBy?.let { enabledBy ->
                    peers.firstOrNull { peer -> peer.userId == enabledBy }?.id?.let { enablerPeerId ->
                        submitEventToPlugin(
                            pluginId,
                            buildJsonObject {
                                put("type", "websocket/get-room-state")
                                putJsonObject(
                                    "payload",
                                    PluginsControllerWebViewPeersPayloadLambda(message, roomState, enablerPeerId, enabledBy, peers, this@onPluginWebViewMessage)
                                )
                            }
                        )
                    }
                }
            }
        }
        else -> { }
    }
}
