package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Answer to a recording start or stop request. Its fields are not read: the recording state
 * follows the recording peer.
 */
@Serializable
class RecordingResponse
