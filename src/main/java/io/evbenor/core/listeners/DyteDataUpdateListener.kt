package io.evbenor.core.listeners

/**
 * The meeting's meta data (title, start time and the like) changed.
 */
interface DyteDataUpdateListener {
    fun onMetaUpdate() {}
}
