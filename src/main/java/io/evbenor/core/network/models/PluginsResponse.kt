/*
 * Wire form of the plugin catalogue, nested as data.plugins with one entry per plugin.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Catalogue of the plugins the meeting may run.
 */
@Serializable
data class PluginsResponse(
    val data: PluginsData,
)

@Serializable
data class PluginsData(
    val plugins: List<PluginData>,
)

/**
 * Every field lacks a default, so an entry missing any of them fails decoding of the whole
 * response.
 */
@Serializable
data class PluginData(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val private: Boolean,
    val staggered: Boolean,
    val baseURL: String,
)
