package io.evbenor.core.socket.events.payloadmodel

/**
 * Base of the room-node payload models and of the parser's result. [payload] is null unless a
 * subclass carries a nested payload of its own.
 */
open class BasePayloadModel {
    open val payload: Any?
        get() = null
}
