/*
 * Fills a Ktor URLBuilder's query for a plugin URL with the auth token, the plugin's id, the meta
 * controller's base URL as backend, and parent; set replaces any value already present.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.ktor.http.URLBuilder

internal class PluginsControllerEnablePluginLambda(
    private val pluginAuthToken: String,
    private val plugin: DytePlugin,
    private val controller: PluginsController
) : Function1<URLBuilder, Unit> {
    override fun invoke(it: URLBuilder) {
        it.parameters.set("auth", pluginAuthToken)
        it.parameters.set("pluginId", plugin.id)
        it.parameters.set(
            "backend",
            controller.controllerContainer.metaController.baseUrl
        )
        // encodedParameters stores the value as already encoded, so it goes into the query as
        // written.
        it.encodedParameters.set("parent", "*")
    }
}
