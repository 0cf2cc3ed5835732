/*
 * Kinds of chat message; encodeDyteChatMessage writes the constant's name as "type".
 */
package io.evbenor.core.feat

enum class DyteMessageType {
    TEXT, IMAGE, FILE
}
