/*
 * Exposes a live stream state and an optional URL, with start and stop.
 */
package io.evbenor.core.controllers

interface ILiveStreamController {
    val state: LiveStreamState
    val liveStreamUrl: String?
    fun start()
    fun stop()
}
