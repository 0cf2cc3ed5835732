/*
 * Exposes live streaming as a thin layer: URL, state, start and stop each go straight to the
 * controller's live stream controller on every access.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.LiveStreamState

class DyteLiveStream internal constructor(private val controller: Controller) {
    val liveStreamUrl get() = controller.liveStreamController.liveStreamUrl

    fun start() = controller.liveStreamController.start()
    fun stop() = controller.liveStreamController.stop()

    val state: LiveStreamState get() = controller.liveStreamController.state
}
