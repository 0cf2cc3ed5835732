/*
 * Gives the full plugin list and the active subset, both read from the plugins controller on every
 * call.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller

class DytePlugins internal constructor(private val controller: Controller) {
    fun getAll(): List<DytePlugin> = this.controller.pluginsController.allPlugins

    val active: List<DytePlugin>
        get() {
            return this.controller.pluginsController.activePlugins
        }
}
