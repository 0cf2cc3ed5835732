package io.evbenor.core.observability

import io.evbenor.core.controllers.IControllerContainer

/**
 * Prints each trace line. It is built before most controllers, so neither the constructor nor
 * init reads the container.
 */
internal class LoggerController(
    @Suppress("unused") private val controllerContainer: IControllerContainer
) : ILoggerController {
    @Volatile
    private var context: String = ""

    fun init() {
        context = ""
    }

    override fun traceLog(message: String) = trace("INFO", message)

    override fun traceWarning(message: String) = trace("WARN", message)

    override fun traceError(message: String) = trace("ERROR", message)

    override fun setPostInitInfo(organizationId: String, roomName: String) {
        context = "org=$organizationId room=$roomName "
    }

    private fun trace(level: String, message: String) {
        println("MeetingCore | [$level] $context$message")
    }
}
