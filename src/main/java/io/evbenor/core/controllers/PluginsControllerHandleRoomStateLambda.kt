/*
 * Replays the room state's plugin list onto the controller, enabling each plugin whose id is found
 * in _allPlugins and passing along who enabled it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.CoroutineScope

internal class PluginsControllerHandleRoomStateLambda(
    private val roomState: WebSocketRoomStateModel,
    private val controller: PluginsController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // With no room state or no plugin list, nothing is enabled.
        val activePlugins =
            roomState.roomState?.plugins ?: return
        // Enable every plugin from the room state that is known locally
        for (plugin in activePlugins) {
            // Ids that are not in _allPlugins are skipped without error.
            controller._allPlugins[plugin.id]?.let {
                controller.enablePluginForLocalUser(it.id, plugin.enabledBy)
            }
        }
    }
}
