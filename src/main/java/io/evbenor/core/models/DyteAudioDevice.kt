package io.evbenor.core.models

/**
 * An audio output or input device, e.g. speaker, earpiece or headset.
 */
data class DyteAudioDevice(val id: String, val type: String)
