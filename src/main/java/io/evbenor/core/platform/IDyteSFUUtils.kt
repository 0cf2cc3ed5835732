package io.evbenor.core.platform

/**
 * Local media controls of the platform's media-server client.
 */
interface IDyteSFUUtils {
    fun leaveCall()
    fun muteSelfAudio()
    fun unmuteSelfAudio()
    fun muteSelfVideo()
    fun unmuteSelfVideo()
}
