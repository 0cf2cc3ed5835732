package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * Describes the joining device in the join-room request.
 */
@Serializable
data class Device(
    val flag: Boolean,
    val name: String,
    val version: String,
    val sdkVersion: String,
)
