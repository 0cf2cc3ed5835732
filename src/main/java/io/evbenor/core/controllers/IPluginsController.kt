/*
 * Manages plugins through two lists, all plugins and active ones. It reacts to enable, disable and
 * plugin socket events, relays web-view messages as JSON objects, and restores state from the
 * room-state payload.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.json.JsonObject

interface IPluginsController {
    val allPlugins: List<DytePlugin>
    val activePlugins: List<DytePlugin>
    fun onEnablePlugin(payload: WebSocketPluginEnabled)
    fun onDisablePlugin(payload: WebSocketPluginDisabled)
    fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent)
    fun onPluginWebViewMessage(pluginId: String, message: JsonObject)
    @Throws(Exception::class)
    fun activatePlugin(plugin: DytePlugin)
    @Throws(Exception::class)
    fun deactivatePlugin(plugin: DytePlugin)
    fun handleRoomState(roomState: WebSocketRoomStateModel)
    fun onPluginFileRequest(plugin: DytePlugin)
}
