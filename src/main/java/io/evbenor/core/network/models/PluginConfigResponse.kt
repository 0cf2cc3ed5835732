package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Configuration a plugin publishes about itself.
 */
@Serializable
data class PluginConfigResponse(
    val name: String? = null,
    val config: JsonObject? = null,
)
