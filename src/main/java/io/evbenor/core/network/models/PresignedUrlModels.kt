package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlRequest(
    val name: String,
)

/**
 * uploadUrl takes the file's bytes with a PUT; link is where the file can be read afterwards.
 */
@Serializable
data class PresignedUrlResponse(
    val uploadUrl: String,
    val link: String,
)
