/*
 * Handles an inbound plugin-enabled payload: it enables the plugin for the local user unless it is
 * already active, then fires OnPluginEnabled when the plugin ends up active.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import kotlinx.coroutines.CoroutineScope

internal class PluginsControllerOnEnablePluginLambda(
    private val payload: WebSocketPluginEnabled,
    private val controller: PluginsController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A payload without id or enabledBy is ignored.
        val id = payload.id ?: return
        val enabledBy = payload.enabledBy ?: return
        // Skipping active plugins keeps a repeated message from enabling twice or raising a second
        // event.
        if (controller._activePlugins[id]?.isActive == true) return
        controller.enablePluginForLocalUser(
            id,
            enabledBy
        )
        // Read again after enabling; the event fires only if the map now holds an active entry.
        val plugin = controller._activePlugins[payload.id]
        if (plugin?.isActive == true) {
            controller.controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPluginEnabled(
                    plugin
                )
            )
        }
    }
}
