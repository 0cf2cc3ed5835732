/*
 * Lists the requestable permission kinds, each with a human-readable display name.
 */
package io.evbenor.core.controllers

enum class PermissionType(val displayName: String) {
    CAMERA("Camera"), MICROPHONE("Mic"), STORAGE("Storage")
}
