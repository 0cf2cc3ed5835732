package io.evbenor.core.platform

/**
 * Pauses and resumes the local camera capture.
 */
interface IDytePeerConnectionUtils {
    fun stopVideo()
    fun resumeVideo()
}
