package io.evbenor.core

/**
 * The plainest view the platform video utils hand out for one participant's camera or screen share.
 */
open class VideoView(val isScreenShare: Boolean)
