package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * App data attached to a consumer: whose media it is, and whether it is a screen share.
 */
@Serializable
data class ConsumerAppData(
    val peerId: String? = null,
    val screenShare: Boolean? = null,
    val kind: String? = null,
)
