package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Token a plugin's page receives as its `auth` query parameter.
 */
@Serializable
data class PluginAuthResponse(
    val data: PluginAuthData,
)

@Serializable
data class PluginAuthData(
    val token: String,
)
