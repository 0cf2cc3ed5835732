package io.evbenor.core.platform

/**
 * Platform log output.
 */
interface IDyteLogger {
    fun enableLogger(enable: Boolean)
}
