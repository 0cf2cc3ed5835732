package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.DyteRecordingState

class DyteRecording internal constructor(private val controller: Controller) {
    /**
     * Read from recordingController on every access, so nothing is cached here.
     */
    val state: DyteRecordingState get() = controller.recordingController.state

    /**
     * Both throw UnsupportedOperationException when this participant may not record.
     */
    fun start() = controller.recordingController.start()
    fun stop() = controller.recordingController.stop()
}
