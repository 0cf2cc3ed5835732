package io.evbenor.core.platform

/**
 * Small OS helpers.
 */
interface IDytePlatformUtils {
    val osName: String
    val osVersion: String

    /**
     * A random unique id, used as this client's peer id.
     */
    val uuid: String

    /**
     * Returns the meeting id carried by a v2 auth token, or null when the token has none.
     */
    fun decodeAuthToken(token: String): String?
    fun getUrlEncodedString(value: String): String
    fun printThread()
}
