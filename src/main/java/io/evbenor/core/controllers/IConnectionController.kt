/*
 * Takes socket, send-transport and receive-transport state changes, each as a plain string.
 */
package io.evbenor.core.controllers

interface IConnectionController {
    fun onSocketStateChanged(socketState: String)
    fun onSendTransportStateChanged(state: String)
    fun onReceiveTransportStateChanged(state: String)
}
