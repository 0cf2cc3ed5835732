/*
 * Returns a new list of the values in the controller's _allPlugins map, in that map's iteration
 * order.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import kotlinx.coroutines.CoroutineScope

internal class PluginsControllerAllPluginsLambda(
    private val controller: PluginsController
) {
    suspend operator fun invoke(scope: CoroutineScope): List<DytePlugin> {
        return controller._allPlugins.values.toList()
    }
}
