/*
 * Starts joining a room and connecting the producer transport.
 */
package io.evbenor.core.controllers

interface IRoomNodeController {
    fun joinRoom()
    fun connectProducerTransport()
}
