package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Answer to a recording start or stop request.
 */
@Serializable
data class RecordingResponse(
    val state: String,
)
