package io.evbenor.core.models

/**
 * Parameters of a produce request, kept so the same request can be sent again later.
 * rtpParameters and appData are JSON strings.
 */
data class ProduceData(
    val transportId: String,
    val kind: String,
    val rtpParameters: String?,
    val appData: String?
)
