/*
 * Holds three nullable state strings that stay null until the first report. Each of the three
 * callbacks compares the reported state with the stored one, stores it and logs it, so callers can
 * read the latest state of each channel from the public getters at any time.
 */
package io.evbenor.core.controllers

/**
 * Remembers the last state reported for the room socket and for the send and receive transports,
 * and logs each change.
 */
internal class ConnectionController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IConnectionController {

    /**
     * Volatile so that a getter on another thread sees the last stored value; the setter is
     * private, so only the callbacks below change it.
     */
    @Volatile
    var socketState: String? = null
        private set

    @Volatile
    var sendTransportState: String? = null
        private set

    @Volatile
    var receiveTransportState: String? = null
        private set

    override fun onSocketStateChanged(socketState: String) {
        // A repeated state stores nothing and logs nothing: "connected" reported twice gives one
        // log line.
        if (this.socketState == socketState) return
        this.socketState = socketState
        controllerContainer.loggerController.traceLog("socket state: $socketState")
    }

    override fun onSendTransportStateChanged(state: String) {
        if (sendTransportState == state) return
        sendTransportState = state
        controllerContainer.loggerController.traceLog("send transport state: $state")
    }

    override fun onReceiveTransportStateChanged(state: String) {
        if (receiveTransportState == state) return
        receiveTransportState = state
        controllerContainer.loggerController.traceLog("receive transport state: $state")
    }
}
