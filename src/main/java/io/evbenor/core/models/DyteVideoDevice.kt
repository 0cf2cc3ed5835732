package io.evbenor.core.models

/**
 * A camera, e.g. front or back.
 */
data class DyteVideoDevice(val id: String, val type: String)
