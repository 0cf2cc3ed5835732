/*
 * Keeps the meeting's plugin catalogue and the set of plugins active for the local user, and turns
 * socket events, room state and web-view messages into local enable or disable calls and
 * event-controller notifications. Most handlers only queue a coroutine on serialScope, where both
 * maps are changed, and the two list getters block until a read queued there returns. init must
 * fill the catalogue first, because enabling looks plugins up in it and quietly does nothing for
 * unknown ids. activatePlugin and deactivatePlugin only check permissions and send socket
 * messages, changing neither map.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.ktor.http.URLBuilder
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PluginsController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPluginsController {

    /**
     * Catalogue keyed by plugin id, written only in init; a duplicate id keeps the last plugin
     * written.
     */
    internal val _allPlugins = mutableMapOf<String, DytePlugin>()
    // Synchronized: submitEventToPlugin reads it on the main thread while serialScope writes it.
    internal val _activePlugins: MutableMap<String, DytePlugin> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Blocks the caller until the list built on serialScope is returned.
     */
    override val allPlugins: List<DytePlugin>
        get() = runBlocking { serialScope.async { PluginsControllerAllPluginsLambda(this@PluginsController)(this) }.await() }

    override val activePlugins: List<DytePlugin>
        get() = runBlocking { serialScope.async { _activePlugins.values.toList() }.await() }

    override fun onEnablePlugin(payload: WebSocketPluginEnabled) {
        serialScope.launch { PluginsControllerOnEnablePluginLambda(payload, this@PluginsController)(this) }
    }

    override fun onDisablePlugin(payload: WebSocketPluginDisabled) {
        serialScope.launch {
            // An id that is not active is ignored; the plugin is disabled and removed before
            // OnPluginDisabled fires, so listeners no longer find it in activePlugins.
            _activePlugins[payload.id]?.let { plugin ->
                plugin.disableLocal()
                _activePlugins.remove(plugin.id)
                controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginDisabled(plugin))
            }
        }
    }

    override fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent) {
        serialScope.launch { PluginsControllerOnPluginSocketEventLambda(payload, this@PluginsController, type)(this) }
    }

    override fun onPluginWebViewMessage(pluginId: String, message: JsonObject) {
        serialScope.launch {
            // Messages for plugins that are not active are dropped before reaching the
            // two-argument handler.
            _activePlugins[pluginId]?.let { onPluginWebViewMessage(message, pluginId) }
        }
    }

    override fun activatePlugin(plugin: DytePlugin) {
        // Throws when the preset forbids launching; otherwise sends the id and staggered flag and
        // leaves both maps untouched.
        if (!controllerContainer.presetController.permissions.plugins.canLaunch) {
            throw UnsupportedOperationException("can not start plugin")
        }

        val activatePluginPayload = buildJsonObject {
            put("id", plugin.id)
            put("staggered", plugin.staggered)
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ADD_ROOM_PLUGIN, activatePluginPayload
        )
    }

    @Throws(Exception::class)
    override fun deactivatePlugin(plugin: DytePlugin) {
        // Throws when the preset forbids closing; the remove message carries only the id.
        if (!controllerContainer.presetController.permissions.plugins.canClose) {
            throw UnsupportedOperationException("can not close plugin")
        }

        val deactivatePluginPayload = buildJsonObject {
            put("id", plugin.id)
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REMOVE_ROOM_PLUGIN, deactivatePluginPayload
        )
    }

    override fun handleRoomState(roomState: WebSocketRoomStateModel) {
        serialScope.launch { PluginsControllerHandleRoomStateLambda(roomState, this@PluginsController)(this) }
    }


    override fun onPluginFileRequest(plugin: DytePlugin) {
        serialScope.launch {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginFileRequest(plugin))
        }
    }

    /**
     * Returns without effect if the id is already active, not in the catalogue, or the plugin
     * reports itself active.
     */
    internal suspend fun enablePluginForLocalUser(pluginId: String, enabledBy: String) {
        if (_activePlugins.containsKey(pluginId)) return
        val plugin = _allPlugins[pluginId] ?: return

        if (plugin.isActive) return

        // An authorization failure ends enabling silently, with nothing changed.
        val response = try {
            controllerContainer.apiClient.authorizePlugin(plugin.id)
        } catch (e: Exception) {
            return
        }

        try {
            val pluginAuthToken = response.data.token
            // Keeps any query already in baseURL and adds auth, pluginId, backend and parent to it.
            val pluginUrl = URLBuilder(plugin.baseURL).apply(PluginsControllerEnablePluginLambda(pluginAuthToken, plugin, this))

            plugin.enableLocal(pluginAuthToken, pluginUrl.buildString(), enabledBy)
            // Stored only after enableLocal returns, so an exception from the URL build or
            // enableLocal leaves the plugin out of _activePlugins.
            _activePlugins[plugin.id] = plugin

        } catch (e: Exception) {
            // failures while enabling are ignored
        }
    }

    override fun init() {
        // runBlocking holds the serial thread until the catalogue is in, so room-state and enable
        // events queued meanwhile can not run at the fetch's suspension point and find it empty.
        serialScope.launch {
            val plugins = runBlocking { controllerContainer.apiClient.getPlugins() }
            // Plugins whose name contains "v2" in any case, such as "Board V2", are skipped and
            // never enter the catalogue.
            plugins.data.plugins
                .filterNot { it.name.contains("v2", ignoreCase = true) }
                .forEach {
                    with(it) {
                        DytePlugin(
                            id = id,
                            name = name,
                            description = description,
                            picture = picture,
                            isPrivate = private,
                            staggered = staggered,
                            baseURL = baseURL,
                            controller = controllerContainer
                        )
                    }.also {
                        _allPlugins[it.id] = it
                    }
                }
        }
    }


    internal fun submitEventToPlugin(pluginId: String, payload: JsonObject) {
        // Runs on Dispatchers.Main rather than the serial thread; a payload for an id that is not
        // active is dropped.
        serialScope.launch(Dispatchers.Main) {
            _activePlugins[pluginId]?.submitEvent(payload)
        }
    }
}
