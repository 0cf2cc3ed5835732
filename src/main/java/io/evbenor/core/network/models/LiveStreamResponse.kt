package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Answer to a live stream start or stop request; url is the viewers' link while streaming.
 */
@Serializable
data class LiveStreamResponse(
    val state: String? = null,
    val url: String? = null,
)
