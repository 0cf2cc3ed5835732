package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller

class DyteWebinar internal constructor(private val controller: Controller) {
    /**
     * Read from webinarController on every access, so nothing is cached here.
     */
    val isPresenting: Boolean get() = controller.webinarController.isPresenting

    /**
     * Asks the hosts to let this participant onto the stage.
     */
    fun requestToPresent() = controller.webinarController.joinStage()

    /**
     * Leaves the stage, which stops presenting.
     */
    fun leaveStage() = controller.webinarController.leaveStage()

    /**
     * Answers an invitation to present: accepting starts presenting with camera and mic off.
     */
    fun acceptRequestToPresent() = controller.webinarController.acceptRequestToPresent()
    fun rejectRequestToPresent() = controller.webinarController.rejectRequestToPresent()

    /**
     * Host side: answers the stage requests of other peers, by peer id or all pending at once.
     */
    fun acceptRequest(id: String) = controller.webinarController.acceptRequest(id)
    fun acceptAllRequest() = controller.webinarController.acceptAllRequest()
    fun rejectRequest(id: String) = controller.webinarController.rejectRequest(id)
    fun rejectAllRequest() = controller.webinarController.rejectAllRequest()
}
