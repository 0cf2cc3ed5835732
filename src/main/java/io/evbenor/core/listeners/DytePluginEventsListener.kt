package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePlugin

/**
 * Plugins being enabled or disabled in the room, and a plugin asking for a file.
 */
interface DytePluginEventsListener {
    fun onPluginEnabled(plugin: DytePlugin) {}
    fun onPluginDisabled(plugin: DytePlugin) {}
    fun onPluginFileRequest(plugin: DytePlugin) {}
}
